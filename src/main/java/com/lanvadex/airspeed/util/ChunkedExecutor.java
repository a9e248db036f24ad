package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.DBRows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class which allows to break up a collection into chunks with specified chunk size and execute
 * the chunks a list by a list.
 * 
 * <p>The class handles both instances of
 * {@link java.util.List List<T>} and {@link com.lanvadex.airspeed.Rows Rows}</p>
 * 
 * <p>Create a class derived from ChunkedExecutor, say {@code MyChunkExecutor} and provide an 
 * implementation for
 * <ul>
 * <pre>
 * protected abstract boolean execute(List&lt;T&gt; items)
 * </pre>
 * </ul>
 * in which you can access items as {@code List<T>} and execute any logic on them.
 * 
 * The {@code execute()} method will be executed for each chunk with positive return value.
 * 
 * <p>{@code execute()} is called till the method returns false or when list of 'chunks' is
 * exhausted
 * 
 * Construction:
 * </p>
 * <ul>
 * <pre>
 * ChunkedExecutor&lt;T&gt; executor = new MyChunkExecutor&lt;T&gt;(items, chunkSize);
 * </pre>
 * </ul>
 * <p>where items is an Iterator of whatever type and chunkSize is an integral value greater
 * than zero</p>
 */
public abstract class ChunkedExecutor<T> {
    /**
     * Constructor which initialized the chunk executor with an iterator and chunk size
     * @param iterator the iterator whose items are to be {@code chunk()}ed and {@code execute()}ed
     * @param chunkSize the size of chunk, must be greater than zero
     */
    public ChunkedExecutor(Iterator<T> iterator, int chunkSize) throws Exception {
        // An empty iterator returns here because chunks() returns null rather than an empty list
        // for it, and the loop below would fail on null.
        if (!iterator.hasNext()) {
            return;
        }
        // Every chunk is built before the first execute call, so the whole iterator is consumed
        // and held in memory even if execute stops early.
        List<ArrayList<T>> chunks = chunks(iterator, chunkSize);
        boolean continueExecute = true;
        for (int i = 0; i < chunks.size(); i++) {
            // This runs from the superclass constructor, before any subclass field initializers,
            // so an override must not rely on its own instance fields.
            continueExecute = execute(chunks.get(i)); 
            if (!continueExecute) {
                break;
            }
        }
    }
    
    /**
     * Breaks the given iterator into chunks of type {@code List<T>}
     * @param iterator the iterator to be consumed
     * @param chunkSize the size of chunks, must be greater than zero
     * @return a {@code List} of type {@code List<T>} instances which is of size 
     * {@code ⌈items.size()/chunkSize⌉}; if the iterator is empty returns null
     */
    public static <T> List<ArrayList<T>> chunks(Iterator<T> iterator, int chunkSize) throws Exception {
        // This is checked before the empty test, so a size of zero or less throws even for an
        // empty iterator.
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("Chunk size must be greater then zero");
        }
        if (!iterator.hasNext()) {
            // Callers get null, not an empty list, and must check for it.
            return null;
        }
        
        List<ArrayList<T>> list = new ArrayList<ArrayList<T>>();
        int itemCounter = 0;
        ArrayList<T> chunk = new ArrayList<T>();
        
        while (iterator.hasNext()) {
            T t = iterator.next();
            chunk.add(t);
            // A chunk is closed when it is full or when the last item has been taken, so only the
            // final chunk can be short and none is ever empty. For example, 5 items with size 2
            // give chunks of 2, 2 and 1.
            if (++itemCounter == chunkSize || !iterator.hasNext()) {
                list.add(chunk);
                chunk = new ArrayList<T>();
                itemCounter = 0;
            }
        }
        return list;
    }
    
    /**
     * Override this method to implement logic to be executed for each chunk
     * @param items the chunk
     * @return true if need to continue with next chunk, false if need to stop
     * @throws Exception
     */
    protected abstract boolean execute(List<T> items) throws Exception;
    
    /**
     * simple unit test
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        System.err.println("begin: list test");
        listTest1();
        System.err.println("end: list test");
        System.err.println("----------------");
        System.err.println("begin: rows test");
        rowsTest1();
        System.err.println("end: rows test");
    }
    
    /**
     * Three items with size 2 should print one chunk of 2 and one chunk of 1.
     */
    private static void listTest1() throws Exception {
        List<String> items = new ArrayList<String>();
        items.add("1");
        items.add("2");
        items.add("3");
        
        // All the work happens inside the constructor, so the instance itself is discarded.
        new ChunkedExecutor<String>(items.iterator(), 2) {
            
            @Override
            public boolean execute( List<String> items) throws Exception {
                System.err.println("chunk start"); //NOPMD
                for (int i = 0; i < items.size(); i++) {
                    System.err.println(items.get(i)); //NOPMD
                }
                System.err.println("chunk end"); //NOPMD
                return true;
            }
        };
        
        List<ArrayList<String>> chunks = chunks(items.iterator(), 2);
        
        for (int i = 0; i < chunks.size(); i++) {
            System.err.println(String.format("Chunk %d size = %d", i, chunks.get(i).size())); //NOPMD
        }
    }
    
    private static void rowsTest1() throws Exception {
        List<Row> listItems = new ArrayList<Row>();
        Row row = Row.emptyRow();
        row.set("id", "1");
        listItems.add(row);
        row = Row.emptyRow();
        row.set("id", "2");
        listItems.add(row);
        row = Row.emptyRow();
        row.set("id", "3");
        listItems.add(row);
        Rows rows = DBRows.getRows(listItems); 
        
        new ChunkedExecutor<Row>(rows.iterator(), 2) {
            
            @Override
            public boolean execute(List<Row> items) throws Exception {
                System.err.println("chunk start"); //NOPMD
                System.err.println(items); //NOPMD
                System.err.println("chunk end"); //NOPMD
                return true;
            }
        };
        
        // This is a second pass over rows, separate from the one consumed by the executor above.
        List<ArrayList<Row>> chunks = chunks(rows.iterator(), 2);
        
        for (int i = 0; i < chunks.size(); i++) {
            System.err.println(String.format("Chunk %d size = %d", i, chunks.get(i).size())); //NOPMD
        }
    }
}
