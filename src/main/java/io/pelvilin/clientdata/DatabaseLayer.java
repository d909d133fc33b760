/*
 * Builds SQL text for SQLite tables and runs it on the connection given at construction. The
 * top-level methods either run a statement at once (table names, column info, raw SQL) or return a
 * builder. Builders collect tables, columns, conditions and bound values, and nothing reaches the
 * database until execute() is called. Bound values are kept in lists in the same order as the ?
 * placeholders they fill, and bind() passes them to JDBC by position. Table, column and index
 * names, raw assignments and string WHERE clauses go into the SQL text as given.
 */
package io.pelvilin.clientdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes and runs SQL over one JDBC connection; every value is bound as a parameter.
 */
public class DatabaseLayer {

    /**
     * Shared by every builder, since they are inner classes that reach it through the enclosing
     * instance; nothing in this class closes it.
     */
    private final Connection connection;

    public DatabaseLayer(Connection connection) {
        this.connection = connection;
    }

    /**
     * Like Consumer but allowed to throw SQLException, so binders can call PreparedStatement
     * setters directly.
     */
    @FunctionalInterface
    public interface TryConsumer<T> {
        void accept(T t) throws SQLException;
    }

    public enum Order {
        ASC, DESC
    }

    /**
     * A column paired with the value it must equal in a WHERE clause; the value is bound, not
     * written into the SQL.
     */
    public record BinaryOperandField(Field field, Object value) {
    }

    /**
     * @param value raw SQL assigned to the field
     */
    public record RawInsertableField(Field field, String value) {
    }

    /**
     * The type is bound through a custom binder, which means where(String, ...) replaces the
     * default binder for this select.
     */
    public List<String> getTableNames() throws SQLException {
        final List<String> tableNames = new ArrayList<>();
        try (ResultSet result = selectRaw(List.of("name")).from("sqlite_master")
                .where("type = ?", statement -> statement.setString(1, "table"))
                .execute()) {
            while (result.next()) {
                tableNames.add(result.getString(1));
            }
        }
        return tableNames;
    }

    public List<ColumnInfo> getColumnsInfo(String table) throws SQLException {
        final List<ColumnInfo> columnsInfo = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(String.format("PRAGMA table_info(%s)", table))) {
            while (result.next()) {
                columnsInfo.add(new ColumnInfo(
                        result.getString("name"),
                        result.getString("type"),
                        result.getBoolean("notnull"),
                        result.getString("dflt_value"),
                        result.getInt("pk")
                ));
            }
        }
        return columnsInfo;
    }

    /**
     * Runs any SQL with no parameters and discards its results; every Executable and CreateIndex
     * runs through here.
     */
    public void executeQuery(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Fields that carry a table name are written as table.column, which keeps column names
     * unambiguous across joins.
     */
    public ExecutableSelect select(List<Field> fields) {
        return selectRaw(fields.stream().map(DatabaseLayer::qualifiedName).toList());
    }

    public ExecutableSelect selectRaw(List<String> columns) {
        return new ExecutableSelect(columns);
    }

    public Update update(String table) {
        return new Update(table);
    }

    public Insert insert(String table) {
        return new Insert(table);
    }

    /**
     * This builder offers no WHERE, so executing it deletes every row of the table.
     */
    public Executable delete(String table) {
        return new Executable("DELETE FROM " + table);
    }

    /**
     * IF EXISTS makes dropping an absent table a no-op instead of an error.
     */
    public Executable dropTable(String table) {
        return new Executable("DROP TABLE IF EXISTS " + table);
    }

    public CreateTable createTable(String table) {
        return new CreateTable(table);
    }

    public CreateVirtualTable createVirtualTable(String table) {
        return new CreateVirtualTable(table);
    }

    public CreateIndex createIndex(String table) {
        return new CreateIndex(table);
    }

    public AlterTable alterTable(String table) {
        return new AlterTable(table);
    }

    /**
     * Example: a field of table badge with column _id gives badge._id; a null table name gives
     * just _id.
     */
    private static String qualifiedName(Field field) {
        return field.getTableName() == null ? field.getColumnName() : field.getTableName() + "." + field.getColumnName();
    }

    /**
     * Appends each value to parameters in list order and emits one placeholder per field, so the
     * two stay aligned. Example: fields (a.x, 1) and (a.y, 2) give a.x = ? AND a.y = ? and add 1,
     * then 2.
     */
    private static String whereClause(List<BinaryOperandField> fields, List<Object> parameters) {
        fields.forEach(field -> parameters.add(field.value()));
        return fields.stream()
                .map(field -> qualifiedName(field.field()) + " = ?")
                .collect(Collectors.joining(" AND "));
    }

    /**
     * JDBC parameter indexes start at 1, so list index i fills placeholder i + 1; setObject leaves
     * the SQL type to the driver.
     */
    private static void bind(PreparedStatement statement, List<Object> parameters) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, parameters.get(i));
        }
    }

    /**
     * The binder runs before executeUpdate so every placeholder is filled; try-with-resources
     * closes the statement even when binding or execution fails.
     */
    private void executeUpdate(String sql, TryConsumer<PreparedStatement> binder) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.accept(statement);
            statement.executeUpdate();
        }
    }

    /**
     * Holds finished SQL that takes no parameters; building it runs nothing until execute().
     */
    public class Executable {
        private final String sql;

        private Executable(String sql) {
            this.sql = sql;
        }

        public void execute() throws SQLException {
            executeQuery(sql);
        }
    }

    public class ExecutableSelect {
        private final List<String> columns;
        /**
         * Join clauses in call order, each starting with a space so they append straight after
         * FROM.
         */
        private final List<String> joins = new ArrayList<>();
        private final List<Object> parameters = new ArrayList<>();
        /**
         * By default binds the values collected by where(List); where(String, ...) swaps in its
         * own binder.
         */
        private TryConsumer<PreparedStatement> statementConsumer = statement -> bind(statement, parameters);
        private String from;
        private String where;
        private String orderBy;

        private ExecutableSelect(List<String> columns) {
            this.columns = columns;
        }

        public ExecutableSelect from(String table) {
            this.from = table;
            return this;
        }

        /**
         * Example: innerJoin(b.id, a.bid) adds INNER JOIN b ON b.id = a.bid; the joined field's
         * table is the one brought in.
         */
        public ExecutableSelect innerJoin(Field joined, Field on) {
            joins.add(String.format(" INNER JOIN %s ON %s = %s", joined.getTableName(), qualifiedName(joined), qualifiedName(on)));
            return this;
        }

        public ExecutableSelect where(List<BinaryOperandField> fields) {
            this.where = whereClause(fields, parameters);
            return this;
        }

        /**
         * The clause goes into the SQL as written and the given binder fills its placeholders;
         * values gathered by where(List) are then not bound.
         */
        public ExecutableSelect where(String whereClause, TryConsumer<PreparedStatement> statementConsumer) {
            this.where = whereClause;
            this.statementConsumer = statementConsumer;
            return this;
        }

        /**
         * Only one sort column is kept, so a later call replaces it; the enum name supplies ASC or
         * DESC.
         */
        public ExecutableSelect orderBy(Field field, Order order) {
            this.orderBy = qualifiedName(field) + " " + order;
            return this;
        }

        /**
         * Example: column a.x, from a, one join, a where and an order give SELECT a.x FROM a INNER
         * JOIN b ON b.id = a.bid WHERE a.x = ? ORDER BY a.x ASC.
         */
        private String toSql() {
            return "SELECT " + String.join(", ", columns) + " FROM " + from + String.join("", joins)
                    + (where == null ? "" : " WHERE " + where)
                    + (orderBy == null ? "" : " ORDER BY " + orderBy);
        }

        /**
         * @return the rows; closing them closes their statement
         */
        public ResultSet execute() throws SQLException {
            // Kept out of try-with-resources because the statement must stay open while the caller
            // reads the rows.
            final PreparedStatement statement = connection.prepareStatement(toSql());
            try {
                statementConsumer.accept(statement);
                final ResultSet result = statement.executeQuery();
                // Makes the statement close itself once the returned result set is closed, so the
                // caller only has to close the ResultSet.
                statement.closeOnCompletion();
                return result;
            } catch (SQLException ex) {
                // On failure there is no result set to trigger closeOnCompletion, so the statement
                // is closed here before the exception is rethrown.
                statement.close();
                throw ex;
            }
        }
    }

    public class Update {
        private final String table;
        /**
         * Each entry is either column = ? or column = raw text, in call order; SET takes bare
         * column names.
         */
        private final List<String> assignments = new ArrayList<>();
        private final List<Object> parameters = new ArrayList<>();
        /**
         * Kept apart from parameters so SET values bind before WHERE values, matching their order
         * in the SQL whatever order values() and where() were called in.
         */
        private final List<Object> whereParameters = new ArrayList<>();
        private String where;

        private Update(String table) {
            this.table = table;
        }

        public Update values(Map<Field, Object> values) {
            values.forEach((field, value) -> {
                assignments.add(field.getColumnName() + " = ?");
                parameters.add(value);
            });
            return this;
        }

        /**
         * Raw text goes straight into the SQL and adds no parameter, so the placeholder count
         * still matches the parameters list.
         */
        public Update values(List<RawInsertableField> values) {
            values.forEach(value -> assignments.add(value.field().getColumnName() + " = " + value.value()));
            return this;
        }

        public Update where(List<BinaryOperandField> fields) {
            this.where = whereClause(fields, whereParameters);
            return this;
        }

        /**
         * Unlike where(List), this adds no bound values, so the clause has to be complete without
         * placeholders.
         */
        public Update where(String whereClause) {
            this.where = whereClause;
            return this;
        }

        /**
         * Example: values {name=x} and where [(t.id, 3)] give UPDATE t SET name = ? WHERE t.id =
         * ?, binding x and then 3.
         */
        public void execute() throws SQLException {
            executeUpdate("UPDATE " + table + " SET " + String.join(", ", assignments) + (where == null ? "" : " WHERE " + where),
                    statement -> bind(statement, Stream.concat(parameters.stream(), whereParameters.stream()).toList()));
        }
    }

    public class Insert {
        private final String table;
        private final List<Object> parameters = new ArrayList<>();
        /**
         * Must be set, by columns() or values(), before execute, which reads it without a null
         * check.
         */
        private List<Field> columns;
        private ExecutableSelect select;

        private Insert(String table) {
            this.table = table;
        }

        /**
         * When set, execute copies rows from this select instead of using values().
         */
        public Insert select(ExecutableSelect select) {
            this.select = select;
            return this;
        }

        public Insert columns(List<Field> columns) {
            this.columns = columns;
            return this;
        }

        /**
         * Copies the key set to a list and reads values in that list's order, so column names and
         * bound values line up. Example: a map iterating a=1, b=2 gives columns a, b and
         * parameters 1, 2.
         */
        public Insert values(Map<Field, Object> values) {
            this.columns = new ArrayList<>(values.keySet());
            columns.forEach(column -> parameters.add(values.get(column)));
            return this;
        }

        public void execute() throws SQLException {
            final String columnNames = columns.stream().map(Field::getColumnName).collect(Collectors.joining(", "));
            if (select != null) {
                // Uses the select's SQL and its binder, so its WHERE values are bound; its columns
                // must match the insert columns in count and order.
                executeUpdate(String.format("INSERT INTO %s (%s) %s", table, columnNames, select.toSql()), select.statementConsumer);
            } else {
                // Example: columns a, b give INSERT INTO t (a, b) VALUES (?, ?) with the values
                // from values() bound in that order.
                final String placeholders = String.join(", ", Collections.nCopies(columns.size(), "?"));
                executeUpdate(String.format("INSERT INTO %s (%s) VALUES (%s)", table, columnNames, placeholders),
                        statement -> bind(statement, parameters));
            }
        }
    }

    public class CreateTable {
        private final String table;

        private CreateTable(String table) {
            this.table = table;
        }

        /**
         * IF NOT EXISTS makes a repeat a no-op, even when the existing table has different
         * columns.
         */
        public Executable fields(List<Field> fields) {
            return new Executable(String.format("CREATE TABLE IF NOT EXISTS %s (%s)", table,
                    fields.stream().map(Field::getColumnDefinition).collect(Collectors.joining(", "))));
        }
    }

    /**
     * using() and content() must be called before fields(), because String.format writes an unset
     * field as the word null.
     */
    public class CreateVirtualTable {
        private final String table;
        private String module;
        private String contentTable;
        private String contentRowid;

        private CreateVirtualTable(String table) {
            this.table = table;
        }

        public CreateVirtualTable using(String module) {
            this.module = module;
            return this;
        }

        public CreateVirtualTable content(String contentTable, String contentRowid) {
            this.contentTable = contentTable;
            this.contentRowid = contentRowid;
            return this;
        }

        /**
         * @param fields the indexed columns, written by name only
         */
        public Executable fields(List<Field> fields) {
            // Example: table s, module m, columns a, b, content c and rowid id give CREATE VIRTUAL
            // TABLE IF NOT EXISTS s USING m(a, b, content='c', content_rowid='id').
            return new Executable(String.format("CREATE VIRTUAL TABLE IF NOT EXISTS %s USING %s(%s, content='%s', content_rowid='%s')",
                    table, module, fields.stream().map(Field::getColumnName).collect(Collectors.joining(", ")), contentTable, contentRowid));
        }
    }

    public class CreateIndex {
        private final String table;
        /**
         * Bare column names in addColumn order, which sets the order of columns in the index.
         */
        private final List<String> columns = new ArrayList<>();
        private boolean unique;
        private String name;

        private CreateIndex(String table) {
            this.table = table;
        }

        public CreateIndex withUnique(boolean unique) {
            this.unique = unique;
            return this;
        }

        public CreateIndex withName(String name) {
            this.name = name;
            return this;
        }

        public CreateIndex addColumn(Field field) {
            columns.add(field.getColumnName());
            return this;
        }

        public void execute() throws SQLException {
            // Example: unique, name i, table t, columns a, b give CREATE UNIQUE INDEX IF NOT
            // EXISTS i ON t (a, b); withName must be called before this.
            executeQuery(String.format("CREATE %sINDEX IF NOT EXISTS %s ON %s (%s)", unique ? "UNIQUE " : "", name, table, String.join(", ", columns)));
        }
    }

    public class AlterTable {
        private final String table;

        private AlterTable(String table) {
            this.table = table;
        }

        /**
         * Each method returns an Executable, so the table changes only when its execute() runs.
         */
        public Executable renameTo(String name) {
            return new Executable(String.format("ALTER TABLE %s RENAME TO %s", table, name));
        }

        public Executable addColumn(Field field) {
            return new Executable(String.format("ALTER TABLE %s ADD COLUMN %s", table, field.getColumnDefinition()));
        }

        public Executable dropColumn(String column) {
            return new Executable(String.format("ALTER TABLE %s DROP COLUMN %s", table, column));
        }
    }
}
