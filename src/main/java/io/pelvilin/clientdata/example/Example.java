/*
 * Command-line entry point: it opens the SQLite file named by the first argument and brings its
 * schema up to date. When a query is also given, it builds a search table, indexes the existing
 * users into it, prints each match, then drops the table.
 */
package io.pelvilin.clientdata.example;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.PatchTablesBean;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.search.SearchRecipientData;
import io.pelvilin.clientdata.user.UserDbRecord;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Brings a database up to date, then searches its users: {@code Example <database file> [query]}.
 */
public class Example {

    public static void main(String[] args) throws SQLException {
        // Without a file name, it prints the usage line and exits with status 1.
        if (args.length < 1) {
            System.err.println("Usage: Example <database file> [query]");
            System.exit(1);
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + args[0])) {
            final SqliteStorageBean storageBean = new SqliteStorageBean(connection);
            // Patching runs before any search, so the recipient and user tables that the search
            // data object is built from are current.
            new PatchTablesBean(storageBean).patchTables();

            if (args.length > 1) {
                final SearchRecipientData searchRecipientData = new SearchRecipientData(connection, storageBean.getRecipientData(), storageBean.getUserData());
                // The table starts empty; writing 'rebuild' into the column named after the table
                // itself is SQLite's full-text command form for refilling the index from its
                // source.
                searchRecipientData.createTable();
                // Index the users that exist already
                new DatabaseLayer(connection).executeQuery(String.format("INSERT INTO %s(%s) VALUES ('rebuild')",
                        searchRecipientData.getTableName(), searchRecipientData.getTableName()));
                for (UserDbRecord user : searchRecipientData.searchUsers(args[1])) {
                    // Joins the non-null name parts with single spaces: a user "u1" with given
                    // name "Jo", no family name, and system names "Jo" and "K" prints as "u1: Jo
                    // Jo K".
                    System.out.println(user.username() + ": " + Stream.of(user.profileGivenName(), user.profileFamilyName(),
                                    user.systemGivenName(), user.systemFamilyName())
                            .filter(Objects::nonNull)
                            .collect(Collectors.joining(" ")));
                }
                // Dropping the table leaves only the patched schema behind, so each run builds the
                // index from scratch.
                searchRecipientData.dropTable();
            }
        }
    }
}
