/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread.
 */
package net.mivorio.dev459376.app637025;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
