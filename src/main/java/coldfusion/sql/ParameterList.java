package coldfusion.sql;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The parameters of a statement, in the order of its ? markers (cfqueryparam, cfinsert). Each
 * holds its value (null for SQL NULL), its java.sql.Types type and its scale (-1 when none).
 */
public class ParameterList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<Parameter> params = new ArrayList<>();

    /** One parameter of a statement. */
    public static class Parameter implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final Object value;
        public final int sqlType;
        public final int scale;

        public Parameter(Object value, int sqlType, int scale)
        {
            this.value = value;
            this.sqlType = sqlType;
            this.scale = scale;
        }

        public boolean equals(Object o)
        {
            return o instanceof Parameter p && p.sqlType == sqlType && p.scale == scale && Objects.equals(p.value, value);
        }

        public int hashCode()
        {
            return Objects.hash(value, sqlType, scale);
        }

        public String toString()
        {
            return value == null ? "NULL" : String.valueOf(value);
        }
    }

    public void add(Object value, int sqlType, int scale)
    {
        params.add(new Parameter(value, sqlType, scale));
    }

    public Parameter get(int index)
    {
        return params.get(index);
    }

    public int length()
    {
        return params.size();
    }

    public void clear()
    {
        params.clear();
    }

    /**
     * Binds every parameter to its marker (1-based) of the prepared statement. A type of
     * Types.OTHER lets the driver choose the type of a non-null value.
     */
    public void bind(PreparedStatement ps) throws SQLException
    {
        for (int i = 0; i < params.size(); i++) {
            Parameter p = params.get(i);
            if (p.value == null) {
                ps.setNull(i + 1, p.sqlType == Types.OTHER ? Types.VARCHAR : p.sqlType);
            } else if (p.sqlType == Types.OTHER) {
                ps.setObject(i + 1, p.value);
            } else if (p.scale >= 0) {
                ps.setObject(i + 1, p.value, p.sqlType, p.scale);
            } else {
                ps.setObject(i + 1, p.value, p.sqlType);
            }
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof ParameterList pl && pl.params.equals(params);
    }

    public int hashCode()
    {
        return params.hashCode();
    }

    /** The values in order, as the debug output and the result struct show them. */
    public String toString()
    {
        return params.toString();
    }
}
