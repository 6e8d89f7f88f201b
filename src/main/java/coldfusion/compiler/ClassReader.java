/*
 * Walks the class-file layout in a byte array without building objects. findEndOfClass skips the
 * header, constant pool, class info, field and method tables and attributes to find where one
 * class file ends, so a caller can step from one file to the next in concatenated data.
 * getClassName indexes the constant pool of the first file and follows this_class to its UTF-8
 * name. Both read big-endian values through u2 and u4.
 */
package coldfusion.compiler;

import org.apache.bcel.Const;

/**
 * Reads the structure of class files held in a byte array, enough to find where a class file
 * ends (several may be stored one after another) and which class it defines.
 */
final class ClassReader
{
    /**
     * The bytes are read in place; a read past the end throws ArrayIndexOutOfBoundsException.
     */
    private final byte[] data;

    ClassReader(byte[] data)
    {
        this.data = data;
    }

    /**
     * The offset just past the class file that starts at pos.
     *
     * @exception ClassFormatError when the bytes at pos are not a class file
     */
    int findEndOfClass(int pos)
    {
        if (u4(pos) != 0xCAFEBABE)
            throw new ClassFormatError("no class file at offset " + pos);
        // Skips the 4-byte magic and the 2-byte minor and major versions.
        int p = pos + 8;
        int cpCount = u2(p);
        p += 2;
        // Constant pool indexes start at 1, and the pool count is one more than the number of
        // slots.
        for (int i = 1; i < cpCount; i++) {
            int tag = data[p] & 0xFF;
            p++;
            switch (tag) {
                case Const.CONSTANT_Utf8:
                    // Two length bytes, then that many bytes of text.
                    p += 2 + u2(p);
                    break;
                case Const.CONSTANT_Integer:
                case Const.CONSTANT_Float:
                case Const.CONSTANT_Fieldref:
                case Const.CONSTANT_Methodref:
                case Const.CONSTANT_InterfaceMethodref:
                case Const.CONSTANT_NameAndType:
                case Const.CONSTANT_Dynamic:
                case Const.CONSTANT_InvokeDynamic:
                    p += 4;
                    break;
                case Const.CONSTANT_Long:
                case Const.CONSTANT_Double:
                    p += 8;
                    // A long or double takes two pool slots, so the index skips one.
                    i++;
                    break;
                case Const.CONSTANT_Class:
                case Const.CONSTANT_String:
                case Const.CONSTANT_MethodType:
                case Const.CONSTANT_Module:
                case Const.CONSTANT_Package:
                    p += 2;
                    break;
                case Const.CONSTANT_MethodHandle:
                    p += 3;
                    break;
                default:
                    throw new ClassFormatError("bad constant pool tag " + tag + " at offset " + (p - 1));
            }
        }
        p += 6; // access flags, this class, super class
        // A 2-byte count, then 2 bytes per interface index.
        p += 2 + 2 * u2(p); // interfaces
        for (int member = 0; member < 2; member++) { // fields, then methods
            int count = u2(p);
            p += 2;
            for (int i = 0; i < count; i++) {
                // Each field or method starts with access flags, name index and descriptor index
                // (6 bytes), followed by its attributes.
                p += 6;
                p = skipAttributes(p);
            }
        }
        // The class's own attributes close the file.
        return skipAttributes(p);
    }

    /**
     * The name of the class defined by the class file at the start of the data, with dots.
     */
    String getClassName()
    {
        int p = 8;
        int cpCount = u2(p);
        p += 2;
        // offsets[i] is where pool entry i starts, so class and name indexes can be followed
        // directly; the second slot of a long or double stays 0.
        int[] offsets = new int[cpCount];
        for (int i = 1; i < cpCount; i++) {
            offsets[i] = p;
            int tag = data[p] & 0xFF;
            p++;
            switch (tag) {
                case Const.CONSTANT_Utf8:
                    p += 2 + u2(p);
                    break;
                case Const.CONSTANT_Long:
                case Const.CONSTANT_Double:
                    p += 8;
                    i++;
                    break;
                case Const.CONSTANT_Class:
                case Const.CONSTANT_String:
                case Const.CONSTANT_MethodType:
                case Const.CONSTANT_Module:
                case Const.CONSTANT_Package:
                    p += 2;
                    break;
                case Const.CONSTANT_MethodHandle:
                    p += 3;
                    break;
                default:
                    // Every other tag is taken as a four-byte entry, as with integers, floats,
                    // references, name-and-type and dynamic entries.
                    p += 4;
                    break;
            }
        }
        // After the pool come the 2-byte access flags and then this_class, the index of a Class
        // entry.
        int thisClass = u2(p + 2);
        // After its tag byte, the Class entry holds the index of a UTF-8 entry with the internal
        // name.
        int nameIndex = u2(offsets[thisClass] + 1);
        int at = offsets[nameIndex];
        // A UTF-8 entry is a tag byte, a 2-byte length and then the bytes, so the text starts 3
        // bytes past the entry.
        int length = u2(at + 1);
        // Internal names use slashes, so java/lang/String becomes java.lang.String.
        return utf8(at + 3, length).replace('/', '.');
    }

    private int skipAttributes(int p)
    {
        int count = u2(p);
        p += 2;
        for (int i = 0; i < count; i++) {
            p += 2;
            // Skips the attribute's 2-byte name index, then its 4-byte length and that many bytes
            // of data.
            p += 4 + u4(p);
        }
        return p;
    }

    private int u2(int p)
    {
        // Masking with 0xFF undoes the sign extension of Java's signed bytes.
        return ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
    }

    private int u4(int p)
    {
        return (u2(p) << 16) | u2(p + 2);
    }

    private String utf8(int start, int length)
    {
        try {
            // readUTF expects the 2-byte length before the text, so the stream starts 2 bytes
            // earlier, at the length field, and decodes the class file's modified UTF-8.
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data, start - 2, length + 2));
            return in.readUTF();
        } catch (java.io.IOException ex) {
            throw new ClassFormatError("bad class name: " + ex.getMessage());
        }
    }
}
