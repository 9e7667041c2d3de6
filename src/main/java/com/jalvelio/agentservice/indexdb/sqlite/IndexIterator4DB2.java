/*
 * Steps through an SQL query's rows and turns each one into an IndexRowEntry. The constructor
 * starts stepping the query through the database, and hasNext and close delegate to that row
 * iterator. next parses the current string row column by column, then clears the row.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.indexing.DatabaseConverter;
import com.jalvelio.agentservice.indexdb.IndexRowEntryIterator;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.convert.HexConvert;

class IndexIterator4DB2 implements IndexRowEntryIterator {

    private IndexIterator<String[]>       dit;

    private String[]        row;

    IndexIterator4DB2 ( Database database, String sql ) throws SQLiteException {
        dit = database.execStep ( sql );
    }

    public void close () throws IndexException {
        dit.close();
    }

    @Override
    public boolean hasNext () {
        return this.dit.hasNext();
    }

    @Override
    public Object next () {
        // The query must select columns in exactly this order: type, name, namehashtype, hashtype,
        // oldhashtype, uncsize, compsize, resultsize, date, hash, crc, extra, meta, namehash,
        // oldhash, frn.
        row = this.dit.next();
        
        int ndx = 0;
        IndexRowEntry entry = new IndexRowEntry ( Byte.parseByte ( row[ndx++] ) );
        entry.setName ( Database.decodeString ( row[ndx++] ) );
        entry.setNameHashType ( Byte.parseByte ( row[ndx++] ) );
        entry.setHashType ( Byte.parseByte ( row[ndx++] ) );
        entry.setOldHashType ( Byte.parseByte ( row[ndx++] ) );
        entry.setUncompressedPayloadSize ( Long.parseLong ( row[ndx++] ) );
        entry.setCompressedPayloadSize ( Long.parseLong ( row[ndx++] ) );
        entry.setResultSize ( Long.parseLong ( row[ndx++] ) );
        // Converts seconds back to milliseconds, reversing the division done when rows are
        // written.
        entry.setDate ( Long.parseLong ( row[ndx++] ) * 1000L );
        entry.setHash ( HexConvert.hexToBin ( row[ndx++] ) );
        entry.setCRC ( Integer.parseInt ( row[ndx++] ) );
        entry.setExtra ( ExtraData.parseHex ( row[ndx++] ) );
        entry.setMeta ( MetaData.parseHex ( row[ndx++] ) );
        entry.setNameHash ( HexConvert.hexToBin ( row[ndx++] ) );
        entry.setOldHash ( HexConvert.hexToBin ( row[ndx++] ) );
        // Long.parseLong throws NumberFormatException for both null and non-numeric text, so a
        // NULL frn becomes 0.
        try {
            entry.setFrn( Long.parseLong( row[ndx++] ) );
        } catch ( NumberFormatException e ) {
            entry.setFrn( 0 );
        }
        
        // indexedsize is not among the parsed columns; DatabaseConverter.updateIndexedSize is
        // called with -1 instead.
        DatabaseConverter.updateIndexedSize( entry, -1 );

        // The entry already holds parsed values, so the raw strings in the row array are cleared
        // after use.
        flushRow ();

        return entry;
    }

    @Override
    public void remove () {
    }

    private void flushRow () {
        if ( row != null )
            for ( int i = 0; i < row.length; i++ )
                row[i] = null;
    }

}
