package db.sqlite;

/**
 * SQL text with the arguments bindTo binds, positions starting at 1.
 */
public interface SqliteQuery {

    public String getSql();

    public void bindTo(SqliteProgram statement);
}
