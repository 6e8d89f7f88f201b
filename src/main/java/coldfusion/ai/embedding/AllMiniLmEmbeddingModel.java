/*
 * Turns the results of the shared LangChain4j model into CFML structs. vector and vectors call the
 * model; toArray widens each float to a double in a CFML array; describe starts every result with
 * the model name and the dimension. The model is created on the first embedding call, through
 * class initialization of Holder.
 */
package coldfusion.ai.embedding;

import coldfusion.ai.vectorstore.VectorStoreConstants;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The ALL_MINILM embedding model: all-MiniLM-L6-v2 run in process through LangChain4j, giving
 * 384-dimensional vectors. embed gives the vector under "embedding", embedAll the vectors under
 * "embeddings", both with the model's name and the dimension. All instances share one loaded
 * model, so they are equal to each other.
 */
public class AllMiniLmEmbeddingModel implements EmbeddingModel {

    public static final String PROVIDER = "ALL_MINILM";
    public static final String MODEL_NAME = "all-MiniLM-L6-v2";
    public static final String EMBEDDINGS_KEY = "embeddings";
    public static final String DIMENSION_KEY = "dimension";
    public static final String MODEL_KEY = "model";

    // Loaded on first use: the model and its native runtime take a moment and some memory.
    private static class Holder {
        /**
         * Holder is initialized only when MODEL is first read, and the JVM runs that
         * initialization once even under concurrent first calls.
         */
        static final AllMiniLmL6V2EmbeddingModel MODEL = new AllMiniLmL6V2EmbeddingModel();
    }

    /**
     * The text's vector.
     */
    private float[] vector(String text) {
        return Holder.MODEL.embed(text).content().vector();
    }

    /**
     * Returns the vectors of the texts in their order.
     */
    private List<float[]> vectors(List<String> textList) {
        // Each text is wrapped as a segment so the whole list goes to the model in one embedAll
        // call.
        List<TextSegment> segments = new ArrayList<>(textList.size());
        for (String text : textList) {
            segments.add(TextSegment.from(text));
        }
        List<float[]> result = new ArrayList<>(textList.size());
        for (Embedding embedding : Holder.MODEL.embedAll(segments).content()) {
            result.add(embedding.vector());
        }
        return result;
    }

    public Struct embed(String text) {
        float[] vector = vector(text);
        Struct result = describe(vector.length);
        result.put(VectorStoreConstants.EMBEDDING_KEY, toArray(vector));
        return result;
    }

    public Struct embedAll(List<String> textList) {
        Array embeddings = new Array();
        // Stays 0 for an empty textList, so embedAll of no texts gives dimension 0 and an empty
        // embeddings array.
        int dimension = 0;
        for (float[] vector : vectors(textList)) {
            embeddings.add(toArray(vector));
            // Each vector overwrites the value, so the last vector's length is reported.
            dimension = vector.length;
        }
        Struct result = describe(dimension);
        result.put(EMBEDDINGS_KEY, embeddings);
        return result;
    }

    private static Struct describe(int dimension) {
        Struct result = new Struct();
        result.put(MODEL_KEY, MODEL_NAME);
        result.put(DIMENSION_KEY, dimension);
        return result;
    }

    /**
     * A vector as a CFML array of numbers.
     */
    private static Array toArray(float[] vector) {
        Array array = new Array();
        for (float value : vector) {
            // Widened to double so the CFML array holds Double numbers.
            array.add((double) value);
        }
        return array;
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any instance of exactly this class, but not to a subclass. The constant
        // hashCode agrees with this.
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return MODEL_NAME.hashCode();
    }
}
