package io.pelvilin.clientdata;

import java.sql.Connection;

/**
 * A table whose rows carry an {@code entity_key} of type {@code K}.
 */
public abstract class EntityKeyData<R, K extends EntityKey> extends IdData<R> {

    protected EntityKeyData(Connection connection) {
        super(connection);
    }
}
