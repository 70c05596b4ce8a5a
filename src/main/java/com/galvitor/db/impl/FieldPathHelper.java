package com.galvitor.db.impl;

import com.galvitor.utils.IndentingStringBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ojai.FieldPath;

/**
 * This helper class methods to emit field names with
 * double quotes either escaped or to tick quote them
 * with the ` character
 */
public class FieldPathHelper {
    /**
     * Matches a double quote at the start of input or after any character other than a backslash.
     * Group 3 captures that preceding character.
     */
    private static final Pattern fieldQuotes = Pattern.compile("((\\A)|([^\\\\]))\"");

    public static void emitQuotedFieldPath(StringBuilder sb, String tableAlias, FieldPath fieldPath) {
        emitQuotedFieldPath(sb, tableAlias, fieldPath.asPathString());
    }

    public static void emitQuotedFieldPath(StringBuilder sb, String tableAlias, String fieldPathStr) {
        if (tableAlias != null) {
            sb.append(tableAlias);
            sb.append('.');
        }
        // Wraps the whole path in a single pair of backticks. Backticks inside the path are not
        // escaped.
        sb.append('`').append(fieldPathStr).append('`');
    }

    public static void emitFieldPath(StringBuilder sb, String tableAlias, FieldPath fieldPath) {
        if (tableAlias != null) {
            sb.append(tableAlias);
            sb.append('.');
        }
        // tick quote the field name to take care of spaces and quotes
        // by replacing all occurrences of "..." with `...`
        // and all occurrences of \" with just "
        // but not allow for simple escape sequences of \\ or \n etc to be modified
        Matcher matcher = fieldQuotes.matcher(fieldPath.asPathString(true));
        // Keeps the captured preceding character and swaps the quote for a backtick, so a."b c"
        // becomes a.`b c`. At the start of input group 3 is unmatched and contributes nothing.
        String tickedPath = matcher.replaceAll("$3`");
        sb.append(tickedPath);
    }

    /**
     * The IndentingStringBuilder overloads repeat the StringBuilder ones and must be kept in step
     * with them.
     */
    public static void emitQuotedFieldPath(IndentingStringBuilder sb, String tableAlias, FieldPath fieldPath) {
        emitQuotedFieldPath(sb, tableAlias, fieldPath.asPathString());
    }

    public static void emitQuotedFieldPath(IndentingStringBuilder sb, String tableAlias, String fieldPathStr) {
        if (tableAlias != null) {
            sb.append(tableAlias);
            sb.append('.');
        }
        sb.append('`').append(fieldPathStr).append('`');
    }

    public static void emitFieldPath(IndentingStringBuilder sb, String tableAlias, FieldPath fieldPath) {
        if (tableAlias != null) {
            sb.append(tableAlias);
            sb.append('.');
        }
        // tick quote the field name to take care of spaces and quotes
        // by replacing all occurrences of "..." with `...`
        // and all occurrences of \" with just "
        // but not allow for simple escape sequences of \\ or \n etc to be modified
        Matcher matcher = fieldQuotes.matcher(fieldPath.asPathString(true));
        String tickedPath = matcher.replaceAll("$3`");
        sb.append(tickedPath);
    }
}
