/*
 * Checks ConsumerMap and the validators it runs. Each field name maps to a ConsumerValidator that
 * validates a value and then passes it to a setter on the target. accept(target, config) looks up
 * each config entry by name regardless of case, validates the value, applies it, and returns the
 * filled target; entries with no match are skipped. The second test sends one bad value per field
 * and expects each FieldValidationFailedException to name its field. It then calls the range and
 * strict-integer validators directly and checks their messages and limits.
 */
package coldfusion.cloud.util;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFStrictPositiveIntegerValidator;
import coldfusion.cloud.validator.DoubleRangeValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.IntegerRangeValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.UrlValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Struct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ConsumerMapTest {

    /**
     * A new map is built on every call, so no test shares state. Each setter writes under the
     * fixed key, which is why "PROVIDER" in a config ends up as "provider".
     */
    private static ConsumerMap<Map<String, Object>> consumers() {
        ConsumerMap<Map<String, Object>> map = new ConsumerMap<>();
        map.put("provider", new ConsumerValidator<>((c, v) -> c.put("provider", v),
                List.of(NotNullValidator.INSTANCE, new EnumValidator(Set.of("qdrant", "pinecone"), "provider"))));
        map.put("topK", new ConsumerValidator<>((c, v) -> c.put("topK", v), List.of(new CFPositiveIntegerValidator("topK"))));
        map.put("url", new ConsumerValidator<>((c, v) -> c.put("url", v), List.of(new UrlValidator("url", Set.of("https")))));
        map.put("minScore", new ConsumerValidator<>((c, v) -> c.put("minScore", v), List.of(new DoubleRangeValidator("minScore", 0.0, 1.0))));
        return map;
    }

    @Test
    void appliesValidatedFieldsWithoutRegardToCase() {
        Struct config = new Struct();
        config.put("PROVIDER", "qdrant");
        config.put("topk", "5");
        config.put("url", "https://vectors.example.com:6333");
        config.put("minScore", 0.5);
        config.put("unknown", "left alone");
        // Keys with a different case, such as PROVIDER and topk, still find their consumers.
        Map<String, Object> target = consumers().accept(new HashMap<>(), config);
        assertEquals("qdrant", target.get("provider"));
        // The validator only checks the value and the setter stores it unchanged, so topK stays
        // the string "5".
        assertEquals("5", target.get("topK"));
        // Four known fields are applied and "unknown" is ignored, giving 4 entries, not 5.
        assertEquals(4, target.size());
        // getStringProperty returns a string as it is and gives null for null.
        assertEquals("qdrant", FieldTypecastUtil.INSTANCE.getStringProperty("qdrant"));
        assertNull(FieldTypecastUtil.INSTANCE.getStringProperty(null));
    }

    @Test
    void eachValidatorRefusesItsMistake() {
        // Each row is a field and a bad value: null, a provider outside the enum set, a list
        // instead of a string, zero and a non-number for topK, a scheme outside {https}, a URL
        // with no host, a list instead of a URL, and a score above 1.0.
        Object[][] mistakes = {{"provider", null}, {"provider", "milvus"}, {"provider", List.of("qdrant")}, {"topK", "0"}, {"topK", "ten"},
                {"url", "http://vectors.example.com"}, {"url", "https:///nohost"}, {"url", List.of("https://vectors.example.com")}, {"minScore", 1.5}};
        for (Object[] mistake : mistakes) {
            Map<String, Object> config = new HashMap<>();
            // One field per config, so the exception can only come from that field's validators.
            config.put((String) mistake[0], mistake[1]);
            FieldValidationFailedException e = assertThrows(FieldValidationFailedException.class,
                    () -> consumers().accept(new HashMap<>(), config), String.valueOf(mistake[1]));
            assertTrue(e.reason.contains((String) mistake[0]), e.reason);
        }
        FieldValidationFailedException port = assertThrows(FieldValidationFailedException.class,
                () -> new IntegerRangeValidator("port", 1, 65535).validate("http"));
        assertTrue(port.reason.contains("port"), port.reason);
        assertEquals("The value 0 of the field port must be an integer of at least 1.",
                assertThrows(FieldValidationFailedException.class, () -> new IntegerRangeValidator("port", 1, null).validate(0)).reason);
        assertEquals("The value 2 of the field minScore must be at most 1.",
                assertThrows(FieldValidationFailedException.class, () -> new DoubleRangeValidator("minScore", null, 1.0).validate(2)).reason);
        Validator<Object> strict = new CFStrictPositiveIntegerValidator("batchSize", 100);
        // With a maximum of 100 the validator returns true for "4.0" (a whole number written as a
        // decimal), for 100 (the bound is inclusive) and for a blank string.
        assertTrue(strict.validate("4.0") && strict.validate(100) && strict.validate(" "));
        // Refused: a fraction, a number too large for an int, zero, a value above the maximum, and
        // a boolean.
        for (Object bad : new Object[] {2.5, "3000000000", 0, 101, true}) {
            assertThrows(FieldValidationFailedException.class, () -> strict.validate(bad), String.valueOf(bad));
        }
    }
}
