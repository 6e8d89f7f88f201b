/*
 * Fills the inherited methodMapping with pairs whose key is a built-in function name and whose
 * value is a method name. The pairs cover string, list, encoding, decoding, regular-expression,
 * hashing and locale-parsing functions. The class keeps no state of its own, and its one method
 * only adds entries. Where a key is put twice, Map.put rules keep the value from the later put.
 */
package coldfusion.runtime.java;

public class StringHandleMapper extends AbstractMethodHandleMapper {
    /**
     * Adds every pair by direct put calls with no checks, so each key and value is taken exactly
     * as written, including its case and any leading underscore such as _insert or _find.
     */
    @Override
    public void defineMethodMapping() {

        // Most entries in this first block map a capitalised function name to the same name with a
        // lower-case first letter, for example UCase to uCase and RemoveChars to removeChars.
        methodMapping.put("Asc",  "asc");
        // The key has a leading underscore and the value drops it, so _insert gives insert; _find,
        // _findNoCase and _findOneOf further down follow the same pattern.
        methodMapping.put("_insert",  "insert");
        methodMapping.put("UCase",  "uCase");
        methodMapping.put("LCase",  "lCase");
        methodMapping.put("Left",  "left");
        methodMapping.put("Right",  "right");
        methodMapping.put("RJustify",  "rJustify");
        methodMapping.put("LJustify",  "lJustify");
        methodMapping.put("CJustify",  "cJustify");
        methodMapping.put("Mid",  "mid");
        methodMapping.put("Len",  "len");
        methodMapping.put("Trim",  "trim");
        methodMapping.put("RemoveChars",  "removeChars");
        methodMapping.put("Compare",  "compare");
        methodMapping.put("CompareNoCase",  "compareNoCase");
        methodMapping.put("RepeatString",  "repeatString");
        methodMapping.put("RTrim",  "rTrim");
        methodMapping.put("LTrim",  "lTrim");
        methodMapping.put("ReplaceNoCase",  "replaceNoCase");
        methodMapping.put("Replace",  "replace");
        methodMapping.put("Wrap",  "wrap");
        methodMapping.put("SpanExcluding", "spanExcluding");
        methodMapping.put("SpanIncluding", "spanIncluding");
        methodMapping.put("Reverse", "reverse");
        methodMapping.put("StripCr", "stripCr");
        methodMapping.put("_find", "find");
        methodMapping.put("_findNoCase", "findNoCase");
        methodMapping.put("_findOneOf", "findOneOf");
        methodMapping.put("GetToken", "getToken");
        // Keys and values here differ at most in the case of the first letter, for example
        // EncodeForHTMLAttribute to encodeForHTMLAttribute; deserializeJson and decrypt already
        // start lower-case, so they map to themselves.
        methodMapping.put("deserializeJson", "deserializeJson");
        methodMapping.put("decrypt",  "decrypt");
        methodMapping.put("Encrypt",  "encrypt");
        methodMapping.put("EncodeForXML",  "encodeForXML");
        methodMapping.put("EncodeForXMLAttribute",  "encodeForXMLAttribute");
        methodMapping.put("EncodeForXPath", "encodeForXPath");
        methodMapping.put("EncodeForHTML",  "encodeForHTML");
        methodMapping.put("EncodeForHTMLAttribute",  "encodeForHTMLAttribute");
        methodMapping.put("EncodeForCSS",  "encodeForCSS");
        methodMapping.put("EncodeForURL",  "encodeForURL");
        methodMapping.put("EncodeForJavaScript",  "encodeForJavaScript");
        methodMapping.put("EncodeForDN","encodeForDN");
        methodMapping.put("EncodeForLDAP","encodeForLDAP");
        methodMapping.put("Canonicalize",  "canonicalize");
        methodMapping.put("IsSafeHTML",  "isSafeHTML");
        methodMapping.put("GetSafeHTML",  "getSafeHTML");
        methodMapping.put("DecodeFromURL",  "decodeFromURL");
        methodMapping.put("DecodeForHTML",  "decodeForHTML");
        methodMapping.put("URLEncodedFormat",  "urlEncodedFormat");
        methodMapping.put("URLDecode", "urlDecode");
        methodMapping.put("ParagraphFormat",  "paragraphFormat");
        // The callback-style String functions lose their String prefix, so StringSort gives sort
        // and StringReduceRight gives reduceRight, while the List functions below keep a list
        // prefix, as in ListAppend to listAppend.
        methodMapping.put("StringSort",  "sort");
        methodMapping.put("StringFilter",  "filter");
        methodMapping.put("StringReduce",  "reduce");
        methodMapping.put("StringReduceRight",  "reduceRight");
        methodMapping.put("StringSome",  "some");
        methodMapping.put("StringEvery",  "every");
        methodMapping.put("StringEach",  "each");
        methodMapping.put("StringMap",  "map");
        methodMapping.put("ListAppend", "listAppend");
        methodMapping.put("ListChangeDelims", "listchangeDelims");
        methodMapping.put("ListContains", "listContains");
        methodMapping.put("ListContainsNoCase", "listContainsNoCase");
        methodMapping.put("ListDeleteAt", "listDeleteAt");
        methodMapping.put("ListFind", "listFind");
        methodMapping.put("ListFindLast", "listFindLast");
        methodMapping.put("ListFindNoCase", "listFindNoCase");
        methodMapping.put("ListFirst", "listFirst");
        methodMapping.put("ListLast", "listLast");
        methodMapping.put("ListGetAt", "listGetAt");
        methodMapping.put("ListInsertAt", "listInsertAt");
        methodMapping.put("ListLen", "listLen");
        methodMapping.put("ListPrepend", "listPrepend");
        methodMapping.put("ListQualify", "listQualify");
        methodMapping.put("ListRest", "listRest");
        methodMapping.put("ListSetAt", "listSetAt");
        methodMapping.put("ListToArray", "listToArray");
        methodMapping.put("ListSort", "listsort");
        methodMapping.put("ListValueCount", "listvalueCount");
        methodMapping.put("ListValueCountNoCase", "listvalueCountNoCase");
        methodMapping.put("ListMap", "listMap");
        methodMapping.put("ListReduce", "listReduce");
        methodMapping.put("ListReduceRight", "listReduceRight");
        methodMapping.put("ListEach", "listEach");
        methodMapping.put("ListFilter", "listFilter");
        methodMapping.put("ListGetDuplicates", "listGetDuplicates");
        methodMapping.put("ListRemoveDuplicates", "listRemoveDuplicates");
        // In this second block each value repeats its key unchanged, for example HTMLCodeFormat to
        // HTMLCodeFormat. Several keys here, such as ParagraphFormat, URLDecode, URLEncodedFormat,
        // Encrypt and SpanExcluding, are also put earlier with a lower-case value. Under Map.put
        // rules the value from this later put is the one that stays.
        methodMapping.put("HTMLCodeFormat",  "HTMLCodeFormat");
        methodMapping.put("ParagraphFormat",  "ParagraphFormat");
        // Decrypt differs from the earlier decrypt key only by case, so a case-sensitive map keeps
        // both keys, and each maps to decrypt.
        methodMapping.put("Decrypt", "decrypt");
        methodMapping.put("Encrypt", "Encrypt");
        methodMapping.put("BinaryDecode",  "BinaryDecode");
        methodMapping.put("CharsetDecode",  "CharsetDecode");
        methodMapping.put("URLDecode", "URLDecode");
        methodMapping.put("URLEncodedFormat", "URLEncodedFormat");
        methodMapping.put("HTMLCodeFormat", "HTMLCodeFormat");
        methodMapping.put("ParagraphFormat", "ParagraphFormat");
        methodMapping.put("JSStringFormat", "JSStringFormat");
        methodMapping.put("XmlFormat", "XmlFormat");
        methodMapping.put("ToBinary", "ToBinary");
        methodMapping.put("ToBase64", "ToBase64");
        methodMapping.put("Val", "Val");
        methodMapping.put("GenerateSecretKey", "GenerateSecretKey");
        methodMapping.put("Hash", "Hash");
        // The regex find and match keys have a leading underscore that the value drops, so _REFind
        // gives REFind; REReplace and the ReplaceList keys have no underscore and map to
        // themselves.
        methodMapping.put("_REFind", "REFind");
        methodMapping.put("_REFindNoCase", "REFindNoCase");
        methodMapping.put("_REMatch", "REMatch");
        methodMapping.put("_REMatchNoCase", "REMatchNoCase");
        methodMapping.put("REReplace", "REReplace");
        methodMapping.put("REReplaceNoCase", "REReplaceNoCase");
        methodMapping.put("ReplaceList", "ReplaceList");
        methodMapping.put("ReplaceListNoCase", "ReplaceListNoCase");
        methodMapping.put("SpanExcluding", "SpanExcluding");
        methodMapping.put("SpanIncluding", "SpanIncluding");
        methodMapping.put("LSParseEuroCurrency", "LSParseEuroCurrency");
        methodMapping.put("LSParseDateTime", "LSParseDateTime");
        methodMapping.put("LSIsCurrency", "LSIsCurrency");
        methodMapping.put("LSIsDate", "LSIsDate");
        methodMapping.put("LSIsNumeric", "LSIsNumeric");
        methodMapping.put("LSParseCurrency", "LSParseCurrency");
        methodMapping.put("LSParseNumber", "LSParseNumber");
        methodMapping.put("ParseDateTime", "ParseDateTime");
        methodMapping.put("YesNoFormat", "YesNoFormat");
        methodMapping.put("BooleanFormat", "BooleanFormat");
        methodMapping.put("InputBaseN", "InputBaseN");
        // The last entry goes back to a lower-case first letter in the value, so PrecisionEvaluate
        // gives precisionEvaluate.
        methodMapping.put("PrecisionEvaluate", "precisionEvaluate");
    }
}
