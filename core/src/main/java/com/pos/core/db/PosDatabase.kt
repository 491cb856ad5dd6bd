/*
 * Wraps a SqlDriver with reflection-based row mapping. list builds each row class through its one
 * constructor and reads every column by position, according to that parameter's type; the scalar
 * helpers read only column 0. All reads go through query, and all parameters go through bind,
 * which maps Kotlin values onto integer, real, blob and text. Schema creates the tables from a
 * classpath SQL script.
 */
package com.pos.core.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * The database in SQLDelight 2's shape, written by hand: SQLDelight has no Maven generator.
 * Rows are the data classes of this package; a query's columns map to a row class's constructor in order.
 */
class PosDatabase(driver: SqlDriver) : TransacterImpl(driver) {

    /** Rows of [type] from [sql], its columns in the order of [type]'s constructor parameters. */
    fun <T> list(type: Class<T>, sql: String, vararg args: Any?): List<T> {
        val ctor = type.constructors.single()
        // A non-null Long parameter appears here as primitive long, so a NULL column becomes 0. A
        // Long? parameter is the boxed type and keeps null.
        val kinds = ctor.parameterTypes
        return query(sql, args) { c ->
            ctor.newInstance(*Array(kinds.size) { i -> c.read(i, kinds[i]) }).let(type::cast)
        }
    }

    inline fun <reified T> list(sql: String, vararg args: Any?): List<T> = list(T::class.java, sql, *args)

    /**
     * Every matching row is read and mapped before the first one is taken.
     */
    inline fun <reified T> one(sql: String, vararg args: Any?): T? = list(T::class.java, sql, *args).firstOrNull()

    /** The first column of the first row as a Long (null when there is no row or the value is NULL). */
    fun long(sql: String, vararg args: Any?): Long? = query(sql, args) { it.getLong(0) }.firstOrNull()

    fun string(sql: String, vararg args: Any?): String? = query(sql, args) { it.getString(0) }.firstOrNull()

    /**
     * Unlike long, a NULL value here becomes 0 instead of null.
     */
    fun longs(sql: String, vararg args: Any?): List<Long> = query(sql, args) { it.getLong(0) ?: 0L }

    /** Runs an INSERT, UPDATE or DELETE; returns the rows changed. */
    fun execute(sql: String, vararg args: Any?): Long = driver.execute(null, sql, args.size) { bind(args) }.value

    /** Runs an INSERT and returns the new row's id (in a transaction, so both statements share a connection). */
    fun insert(sql: String, vararg args: Any?): Long = transactionWithResult {
        execute(sql, *args)
        // last_insert_rowid is per connection, so it has to run on the connection the INSERT used;
        // the !! holds because this SELECT always returns one row.
        long("SELECT last_insert_rowid()")!!
    }

    fun <T> query(sql: String, args: Array<out Any?>, map: (SqlCursor) -> T): List<T> =
        driver.executeQuery(null, sql, { c ->
            val out = ArrayList<T>()
            while (c.next().value) out += map(c)
            QueryResult.Value(out)
        }, args.size) { bind(args) }.value

    private fun SqlCursor.read(i: Int, kind: Class<*>): Any? = when (kind) {
        // For example, a NULL gives 0L for a Long parameter and null for a Long?. Any type not
        // listed here, Int and Boolean included, is read as a string.
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> getLong(i) ?: if (kind.isPrimitive) 0L else null
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> getDouble(i) ?: if (kind.isPrimitive) 0.0 else null
        ByteArray::class.java -> getBytes(i)
        else -> getString(i)
    }

    private fun SqlPreparedStatement.bind(args: Array<out Any?>) = args.forEachIndexed { i, a ->
        when (a) {
            // NULL is bound through bindString whatever the column's type. Booleans become 1 or 0,
            // and anything not listed is bound as its toString text.
            null -> bindString(i, null)
            is Long -> bindLong(i, a)
            is Int -> bindLong(i, a.toLong())
            is Boolean -> bindLong(i, if (a) 1L else 0L)
            is Double -> bindDouble(i, a)
            is ByteArray -> bindBytes(i, a)
            else -> bindString(i, a.toString())
        }
    }

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            val text = PosDatabase::class.java.getResource("/pos-schema.sql")!!.readText()
            // Drops whole-line "--" comments, then splits only on a semicolon that ends a line. A
            // semicolon with more text after it on the same line does not split the statement.
            text.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
                .split(Regex(";\\s*(\\n|$)")).map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { driver.execute(null, it, 0) }
            return QueryResult.Unit
        }

        override fun migrate(
            driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = QueryResult.Unit
    }
}
