/*
 * A security analyzer finding carried as a validation exception: the constructor records its name,
 * description, source file and warning type, setters add the vulnerable code, reference type and
 * column span, and toJson flattens everything into a JsonObject. Equality and hashing use file,
 * begin line, name, type, vulnerable code and description, so repeated findings collapse in
 * hash-based sets. releaseTokenReferences copies the error token's begin column into column before
 * clearing the tokens; until it runs, getColumn returns -1.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.Node;
import coldfusion.compiler.validation.CFMLValidationException;

import com.restfb.json.JsonObject;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

/**
 * A security analyzer finding, raised as a validation exception and serializable to JSON.
 */
public class CFMLSecurityAnalyzerError extends CFMLValidationException {

    String name;
    String desc;
    File page;
    String filename;
    String filepath;
    String type;
    String vulnerablenode;
    String referencetype;
    int beginColumn;
    int endColumn;
    /**
     * Stays -1 until releaseTokenReferences captures it from errorToken; toJson reports it under
     * "column", separately from beginColumn and endColumn.
     */
    private int column = -1;

    public CFMLSecurityAnalyzerError(String name, String desc, File page, String warningtype){
        this.name = name;
        this.desc = desc;
        this.page = page;
        // With a null page, filename and filepath stay null, which Objects.equals and Objects.hash
        // accept.
        if (null != page) {
            this.filename = page.getName();
            this.filepath = page.getAbsolutePath();
        }
        this.type = warningtype;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof CFMLSecurityAnalyzerError)) {
            return false;
        }

        CFMLSecurityAnalyzerError err = (CFMLSecurityAnalyzerError) obj;
        // Columns, end line and referencetype are not compared, so two findings on the same begin
        // line with matching fields are equal even if their spans differ.
        return Objects.equals(err.filename, this.filename) && Objects.equals(err.filepath, this.filepath) &&
        err.getBeginLine() == this.getBeginLine() && Objects.equals(err.name, this.name) &&
        Objects.equals(this.type, err.type) && Objects.equals(err.vulnerablenode, this.vulnerablenode) &&
         Objects.equals(err.getDescription(), this.getDescription());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal findings share a hash code.
        return Objects.hash(this.filename, this.filepath, this.getBeginLine(), this.name, this.type,
         this.vulnerablenode, this.getDescription());
    }

    public void collectValidationResult(CFMLValidationException error) {

    }
    public Collection getValidationResult() {
        return null;
    }
    public void reset() {

    }

    public String getName() {
        return this.name;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getDescription() {
        return this.desc;
    }

    public String getFeatureName() {
        throw new UnsupportedOperationException();
    }
    public String getCategory() {
        throw new UnsupportedOperationException();
    }

    public JsonObject toJson() {
        JsonObject jobj = new JsonObject();
        jobj.put("Error", this.getName());
        jobj.put("errormessage", this.getDescription());
        jobj.put("beginline", this.getBeginLine());
        jobj.put("endline", this.getEndLine());
        // Both stay 0 unless setColumnNumbers or the column setters ran.
        jobj.put("begincolumn", this.beginColumn);
        jobj.put("endcolumn", this.endColumn);
        jobj.put("column", this.getColumn());
        jobj.put("filename", this.getFilename());
        jobj.put("path", this.filepath);
        jobj.put("vulnerablecode", this.vulnerablenode);
        jobj.put("referencetype", this.referencetype);
        jobj.put("type", this.type);
        return jobj;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVulnerablenode(String node) {
        this.vulnerablenode = node;
    }

    public void setReferencetype(String node) {
        this.referencetype = node;
    }

    public void setColumnNumbers(Node node) {
        // Start token's begin column and end token's end column, so the span covers the whole
        // node.
        beginColumn = node.getStartToken().beginColumn;
        endColumn = node.getEndToken().endColumn;
    }

    public void setBeginColumn(int beginColumn) {
        this.beginColumn = beginColumn;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    public int getColumn() {
        return this.column;
    }

    public void releaseTokenReferences() {
        // If errorToken is already null, column keeps its earlier value.
        if (errorToken != null) {
            column = errorToken.beginColumn;
        }
        errorToken = null;
        currentToken = null;
    }
}
