/*
 * Checks that ParserSqlColumnUtils collects the WHERE-clause column names of single-table selects
 * and returns a numbered code for each input it rejects. It also checks that SqlValidator tells
 * parseable SQL from broken SQL.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SqlUtilsTest {

    @Test
    void parserCollectsWhereColumnsOnce() {
        ParserResult result = ParserSqlColumnUtils.parser(
                "select a, b from t where t.id = 1 and (name like 'x%' or id > 2) and age between 1 and 9", null);
        assertTrue(result.isSuccess());
        // id appears twice, once as t.id, but is listed once, in first-seen order and without its
        // table prefix.
        assertEquals(Arrays.asList("id", "name", "age"), result.getColumnList());
        assertEquals(Arrays.asList("id"), ParserSqlColumnUtils.parser("select a from t where id = 1", "postgresql").getColumnList());
    }

    @Test
    void parserRefusesWhatItCannotHandle() {
        // Codes per rejected case: 1 for empty text, 3 for a delete, 4 for a join, 5 for a
        // subquery, and -1 for text that fails to parse.
        assertEquals(1, ParserSqlColumnUtils.parser("", "mysql").getCode());
        assertEquals(3, ParserSqlColumnUtils.parser("delete from t where id = 1", "mysql").getCode());
        assertEquals(4, ParserSqlColumnUtils.parser("select * from a left join b on a.id = b.id", "mysql").getCode());
        assertEquals(5, ParserSqlColumnUtils.parser("select * from t where a = 1 and id in (select id from u)", "mysql").getCode());
        assertEquals(-1, ParserSqlColumnUtils.parser("select from where", "mysql").getCode());
    }

    @Test
    void sqlValidator() {
        assertTrue(SqlValidator.parser("select 1 from dual", null));
        // Empty text counts as valid here, while misspelled keywords fail.
        assertTrue(SqlValidator.parser("", "mysql"));
        assertFalse(SqlValidator.parser("selec * frm t", "mysql"));
    }
}
