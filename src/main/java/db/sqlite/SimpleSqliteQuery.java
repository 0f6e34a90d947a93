/*
 * Wraps a SQL string and an optional array of arguments as a SqliteQuery. bindTo binds each
 * argument, in array order, to the matching 1-based position of a SqliteProgram, choosing the bind
 * call from the argument's runtime type.
 */
package db.sqlite;

public final class SimpleSqliteQuery implements SqliteQuery {
    private final String query;
    private final Object[] bindArgs;

    public SimpleSqliteQuery(String query, Object[] bindArgs) {
        this.query = query;
        this.bindArgs = bindArgs;
    }

    /**
     * Float is widened to double. Long, Integer, Short and Byte all become long. Boolean becomes 1
     * or 0, and null becomes SQL NULL. For example, {"a", 5, true} binds a string at 1, 5L at 2
     * and 1L at 3. Any other type, such as Character, throws IllegalArgumentException.
     */
    private static void bindArgument(SqliteProgram statement, int index, Object arg) {
        if (arg == null) {
            statement.bindNull(index);
        } else if (arg instanceof byte[]) {
            statement.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            statement.bindDouble(index, (double) ((Number) arg).floatValue());
        } else if (arg instanceof Double) {
            statement.bindDouble(index, ((Number) arg).doubleValue());
        } else if (arg instanceof Long) {
            statement.bindLong(index, ((Number) arg).longValue());
        } else if (arg instanceof Integer) {
            statement.bindLong(index, (long) ((Number) arg).intValue());
        } else if (arg instanceof Short) {
            statement.bindLong(index, (long) ((Number) arg).shortValue());
        } else if (arg instanceof Byte) {
            statement.bindLong(index, (long) ((Number) arg).byteValue());
        } else if (arg instanceof String) {
            statement.bindString(index, (String) arg);
        } else {
            if (!(arg instanceof Boolean)) {
                throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
            }

            statement.bindLong(index, ((Boolean) arg).booleanValue() ? 1L : 0L);
        }

    }

    public static void bindAll(SqliteProgram statement, Object[] bindArgs) {
        // A null array binds nothing, which is the case for the single-argument constructor.
        if (bindArgs != null) {
            int length = bindArgs.length;

            // Binding stops at the first unsupported argument, so earlier positions may already be
            // bound when the exception is thrown.
            for (int index = 0; index < length; ++index) {
                Object arg = bindArgs[index];
                // bind positions are 1-based
                bindArgument(statement, index + 1, arg);
            }

        }
    }

    @Override
    public void bindTo(SqliteProgram statement) {
        bindAll(statement, this.bindArgs);
    }

    @Override
    public String getSql() {
        return this.query;
    }

    /**
     * Produces a query with no arguments, so bindTo leaves the program untouched.
     */
    public SimpleSqliteQuery(String query) {
        this(query, null);
    }
}
