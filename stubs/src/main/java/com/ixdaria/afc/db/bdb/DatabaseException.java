// Stand-in for the maker's block database: a database failure that callers pass on unchanged.
package com.ixdaria.afc.db.bdb;

public class DatabaseException extends RuntimeException {
}
