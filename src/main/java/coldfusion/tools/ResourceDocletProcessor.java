package coldfusion.tools;

import coldfusion.util.FastHashtable;

import com.sun.source.doctree.BlockTagTree;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.UnknownBlockTagTree;
import com.sun.source.util.DocTrees;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;

import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

class ResourceDocletProcessor
{
    private ResourceDocletConfiguration configuration;

    private List undocWarnings;

    private DocletEnvironment environment;

    private Reporter reporter;

    private DocTrees treeUtils;

    public ResourceDocletProcessor(ResourceDocletConfiguration configuration) {
        this.configuration = configuration;
        this.undocWarnings = new ArrayList();
    }

    public void process(DocletEnvironment environment, Reporter reporter) throws IOException {
        this.reporter = reporter;
        this.environment = environment;
        treeUtils = environment.getDocTrees();
        for (Element element : environment.getIncludedElements()) {
            if (element instanceof TypeElement typeElement) {
                if ((environment.getTypeUtils().isAssignable(typeElement.asType(), environment.getElementUtils().getTypeElement(Exception.class.getName()).asType()) || environment.getTypeUtils().isAssignable(typeElement.asType(), environment.getElementUtils().getTypeElement(Error.class.getName()).asType())) &&
                        dumpException(typeElement) == false) {
                    undocWarnings.add("Class " + typeElement.getQualifiedName() + " appears to be an undocumented exception");
                }
            }
        }
        if (configuration.getNoDocsWarning() == true) {
            Iterator it = undocWarnings.iterator();
            while (it.hasNext()) {
                String warning = (String) it.next();
                reporter.print(Diagnostic.Kind.WARNING, warning);
            }
        } else if (undocWarnings.size() != 0) {
            reporter.print(Diagnostic.Kind.WARNING, "Some exceptions are not documented. Rerun using -nodocswarning for further details.");
        }
    }

    private boolean dumpException(TypeElement typeElement ) throws IOException
    {
        String MESSAGE = "message";
        String DETAIL = "detail";

        DocCommentTree commentTree = treeUtils.getDocCommentTree(typeElement);

        if (commentTree == null) {
            return false;
        }

        List<? extends DocTree> tags = commentTree.getBlockTags();
        List<BlockTagTree> messageTags = new ArrayList<>();

        for (DocTree docTree : tags) {
            if (docTree instanceof BlockTagTree) {
                BlockTagTree blockTag = (BlockTagTree) docTree;
                if (blockTag.getTagName().equals(MESSAGE)) {
                    messageTags.add(blockTag);
                }
            }
        }

        boolean isTaggedFormat = messageTags.size() > 0;
        String info = "";
        List<? extends DocTree> fullBody = commentTree.getFullBody();
        StringBuilder sb = new StringBuilder();
        for (DocTree dt : fullBody) {
            sb.append(dt.toString());
        }
        info = sb.toString();

        if (info.trim().length() == 0 && !isTaggedFormat) {
            return false;
        }

        // Create properties file
        String filename = typeElement.getQualifiedName().toString();
        String typename = getFileName(typeElement);
        filename = filename.substring(0, filename.length() - typename.length());
        filename = configuration.getOutputdir() + "/" + filename.replace('.', '/') + typename + ".properties";
        java.io.File file = new java.io.File(filename);
        // A bundle shipped under src/main/resources (copied to the output before this step) is kept.
        if (file.exists() && !java.nio.file.Files.readString(file.toPath()).startsWith("# Do not edit."))
            return true;
        file.getParentFile().mkdirs();
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename, java.nio.charset.StandardCharsets.UTF_8)));

        try {
            // Write header
            out.println("# Do not edit.  " + ResourceDoclet.class.getName() + " generated this ");
            out.println("# from class comments in " + typename + ".java");
            out.println();
            if (isTaggedFormat) {
                // Output message and detail fields
                boolean foundDetail = false;
                for (DocTree docTree : tags) {
                    if (docTree.getKind() == DocTree.Kind.UNKNOWN_BLOCK_TAG) {
                        UnknownBlockTagTree blockTagTree = (UnknownBlockTagTree) docTree;
                        String tagName = blockTagTree.getTagName();
                        if (tagName.length() >= MESSAGE.length()
                                && tagName.substring(0, MESSAGE.length()).equals(MESSAGE)) {
                            String suffix = (tagName.length() > MESSAGE.length()) ? tagName.substring(MESSAGE.length()) : "";
                            out.print(MESSAGE + suffix + "=");
                            StringBuilder tagContentBuilder = new StringBuilder();
                            for (DocTree dt : blockTagTree.getContent()) {
                                tagContentBuilder.append(dt.toString());
                            }
                            String tagContent = tagContentBuilder.toString();
                            tagContent = tagContent.replaceAll("\\s+", " ").trim();
                            checkVars(typeElement, tagContent);
                            formatProperty(tagContent, out);
                            out.println();
                            out.println();
                        } else if (tagName.length() >= DETAIL.length()
                                && tagName.substring(0, DETAIL.length()).equals(DETAIL)) {
                            String suffix = (tagName.length() > DETAIL.length()) ? tagName.substring(DETAIL.length()) : "";
                            out.print(DETAIL + suffix + "=");
                            StringBuilder tagContentBuilder = new StringBuilder();
                            for (DocTree dt : blockTagTree.getContent()) {
                                tagContentBuilder.append(dt.toString());
                            }

                            String tagContent = tagContentBuilder.toString();
                            tagContent = tagContent.replaceAll("\\s+", " ").trim();
                            checkVars(typeElement, tagContent);
                            formatProperty(tagContent, out);
                            out.println();
                            out.println();
                            if (tagName.equals(DETAIL)) {
                                foundDetail = true;
                            }
                        }
                    }
                }

                if (foundDetail == false) {
                    out.println(DETAIL + "=");
                }
            } else {
                // Divide text into categories
                String inlineText = info;
                String message = null;
                String detail;

                int messageEnd = inlineText.indexOf(".");
                // a dot written \. is part of the message (the bundle reads \. as a dot)
                while (messageEnd > 0 && inlineText.charAt(messageEnd - 1) == '\\')
                    messageEnd = inlineText.indexOf(".", messageEnd + 1);

                if (message == null) {
                    if (messageEnd != -1) {
                        message = inlineText.substring(0, messageEnd + 1).trim();
                    } else {
                        message = inlineText;
                    }
                }

                if (messageEnd != -1 && inlineText.length() > messageEnd + 1) {
                    detail = inlineText.substring(messageEnd + 1).trim();
                } else {
                    detail = "";
                }

                out.print("message=");
                checkVars(typeElement, message);
                formatProperty(message, out);
                out.println();
                out.println();
                out.print("detail=");
                checkVars(typeElement, detail);
                formatProperty(detail, out);
                out.println();
            }
        } finally {
            out.close();
        }

        return true;
    }

    private void formatProperty(final String text, PrintWriter out) {
        boolean linebreak = false;
        for (int j = 0; j < text.length(); j++) {
            char c = text.charAt(j);
            switch (c) {
                case '\t':
                case '\f':
                case ' ':
                    out.print(c);
                    break;
                case '\n':
                    linebreak = true;
                    break;
                case '\r':
                    break;
                default:
                    if (linebreak) {
                        out.println('\\');
                        linebreak = false;
                    }

                    out.print(c);
                    break;
            }
        }
    }

    private boolean parseBoolean(String value, boolean defaultValue) {
        if (value.length() == 0)
            return defaultValue;
        if (value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("yes"))
            return true;
        else if (value.equalsIgnoreCase("false") ||
                value.equalsIgnoreCase("no"))
            return false;
        throw new IllegalArgumentException();
    }

    private void checkVars(TypeElement typeElement, String text) {
        int i = 0;
        int j = 0;
        int len = text.length();
        Map props = new FastHashtable();
        List<VariableElement> fields = new ArrayList<>();
        List<ExecutableElement> methods = new ArrayList<>();

        // Collect fields and methods from the class and all its superclasses
        TypeElement currentElement = typeElement;
        while(currentElement != null){
            fields.addAll((currentElement.getEnclosedElements().stream().filter(element -> element.getKind() == ElementKind.FIELD).map(element -> (VariableElement) element).collect(Collectors.toList())));
            methods.addAll((currentElement.getEnclosedElements().stream().filter(element -> element.getKind() == ElementKind.METHOD).map(element -> (ExecutableElement) element).collect(Collectors.toList())));
            TypeMirror superclassMirror = currentElement.getSuperclass();
            TypeElement basedoc = null;
            if (superclassMirror.getKind() == TypeKind.DECLARED) {
                DeclaredType declaredType = (DeclaredType) superclassMirror;
                currentElement = (TypeElement) declaredType.asElement();
            } else {
                currentElement = null;
            }
        }

        while (true) {
            j = text.indexOf('{', i);
            if (j == -1)
                break;
            i = text.indexOf('}', j);
            if (i == -1) {
                reporter.print(Diagnostic.Kind.ERROR,
                        "Class " + typeElement.getQualifiedName() + " contains an unterminated property name: " + text.substring(j));
                return;
            }
            String name = text.substring(j + 1, i);
            boolean found = false;
            boolean nonpublic = false;
            for (int f = 0; !found && f < fields.size(); f++) {
                VariableElement fd = fields.get(f);
                if (fd.getSimpleName().toString().equalsIgnoreCase(name)) {
                    if (!fd.getModifiers().contains(Modifier.PUBLIC))
                        nonpublic = true;
                    else {
                        found = true;
                        props.put(name, fd);
                    }
                    break;
                }
            }
            boolean signature = false;
            for (int m = 0; !found && m < methods.size(); m++) {
                ExecutableElement md = methods.get(m);
                if (md.getSimpleName().toString().equalsIgnoreCase("get" + name)) {
                    signature = true;
                    if (md.getParameters().size() == 0) {
                        if (md.getModifiers().contains(Modifier.PUBLIC)) {
                            found = true;
                            props.put(name, md);
                            break;
                        } else {
                            nonpublic = true;
                            break;
                        }
                    }
                }
            }
            if (found) {
                if (++i >= len)
                    break;
                continue;
            }
            if (signature) {
                if (nonpublic) {
                    reporter.print(Diagnostic.Kind.ERROR,
                            "Class " + typeElement.getQualifiedName() + " has a non-public " + name + " get method");
                    return;
                }
                reporter.print(Diagnostic.Kind.ERROR,
                        "Class " + typeElement.getQualifiedName() + " needs a public get"  +
                                name + "() method.");
                return;
            }
            if (nonpublic) {
                reporter.print(Diagnostic.Kind.ERROR,
                        "Class " + typeElement.getQualifiedName() + " has a non-public " + name + " field, and no public get" + name + "() method");
                return;
            }
            reporter.print(Diagnostic.Kind.ERROR,
                    "Class " + typeElement.getQualifiedName() + " references an unknown property: " + name);
            return;
        }
    }

    private String getFileName(TypeElement typeElement) {
        String filename = typeElement.getSimpleName().toString();
        Element parent = typeElement.getEnclosingElement();
        String kind = parent.getKind().toString();
        while (kind.equals("CLASS") || kind.equals("INTERFACE") || kind.equals("ENUM")) {
            filename = parent.getSimpleName().toString() + "." + filename;
            parent = parent.getEnclosingElement();
            kind = parent.getKind().toString();
        }
        return filename;
    }

}
