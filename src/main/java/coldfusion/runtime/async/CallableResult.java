/*
 * Holds four values set once in the constructor and read through getters; key and value are null
 * when the CallableMethod that made it was built without them.
 */
package coldfusion.runtime.async;

/**
 * What one parallel callback call produced: its return value, the output it wrote, and, for a
 * struct entry, the key and value it was called with.
 */
public class CallableResult {

	private final Object result;
	private final String output;
	private final Object key;
	private final Object value;

	public CallableResult(Object result, String output, Object key, Object value) {
		this.result = result;
		this.output = output;
		this.key = key;
		this.value = value;
	}

	public Object getResult() {
		return result;
	}

	public String getOutput() {
		return output;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
