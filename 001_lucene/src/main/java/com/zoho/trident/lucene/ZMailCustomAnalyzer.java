package com.zoho.trident.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.charfilter.HTMLStripCharFilter;
import org.apache.lucene.analysis.core.FlattenGraphFilter;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.email.UAX29URLEmailTokenizer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.en.EnglishPossessiveFilter;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public final class ZMailCustomAnalyzer extends Analyzer {
    private static final CharArraySet STOP_WORDS = EnglishAnalyzer.ENGLISH_STOP_WORDS_SET;

    public ZMailCustomAnalyzer(){
        // Per-field reuse is required because the components depend on the field name; one shared
        // chain would give every field the first field's pipeline.
        super(PER_FIELD_REUSE_STRATEGY);
    }

    @Override
    protected TokenStreamComponents createComponents(final String fieldName) {
        final ZMailProperty property = ZMailProperty.findByFieldName(fieldName);
        // findByFieldName may return null for unknown fields. The == test then fails, and those
        // fields get the standard chain.
        final boolean isEmailUrlField = property == ZMailProperty.CONTENT_URLS;
        final Tokenizer tokenizer = isEmailUrlField ? new UAX29URLEmailTokenizer() : new StandardTokenizer();
        TokenStream stream = tokenizer;
        if (isEmailUrlField) {
            stream = new URLEmailOnlyFilter(stream);
            stream = new LowerCaseFilter(stream);
                /*
                we don't have any URL or EMAIL specific filter at the moment.
                 */
        } else {
            // Possessives are removed before delimiter splitting, so "John's" becomes "John"
            // instead of also yielding a stray "s".
            stream = new EnglishPossessiveFilter(stream);
            // These flags split only on delimiters and keep the whole token, so "Wi-Fi" indexes as
            // "Wi-Fi", "Wi" and "Fi".
            stream = new WordDelimiterGraphFilter(stream, WordDelimiterGraphFilter.GENERATE_WORD_PARTS|
                    WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS|WordDelimiterGraphFilter.PRESERVE_ORIGINAL, null);
            // WordDelimiterGraphFilter emits a token graph, which indexing cannot store, so it is
            // flattened here.
            stream = new FlattenGraphFilter(stream);
            // Lowercasing must come before StopFilter because the English stop set holds lowercase
            // words and matches exactly; "The" is only removed once it becomes "the".
            stream = new LowerCaseFilter(stream);
            stream = new StopFilter(stream, STOP_WORDS);
            /*
                we don't use any stem filters at this moment.
            */
        }
        return new Analyzer.TokenStreamComponents(tokenizer, stream);
    }

    @Override
    protected TokenStream normalize(final String fieldName,final TokenStream in) {
        // Applied to query terms that are not tokenized, such as wildcard or prefix text, so they
        // match the lowercased index terms. Stop words are kept: normalizing must give exactly one
        // token, so a prefix such as "at" in "at*" still matches "attached".
        TokenStream result = new EnglishPossessiveFilter(in);
        result = new LowerCaseFilter(result);
        return result;
    }

    @Override
    protected Reader initReader(final String fieldName, final Reader reader) {
        final ZMailProperty property = ZMailProperty.findByFieldName(fieldName);
        // HTML is stripped only for analyzed content fields. Unknown fields and other types reach
        // the tokenizer unchanged.
        if(property != null && property.getFieldType() == ZMailProperty.FieldTypes.ANALYZED_CONTENT_FIELD) {
            return new HTMLStripCharFilter(reader);
        }
        return reader;
    }

    /*
     Initialization-on-demand holder idiom.
     It eliminates the explicit synchronization of the getInstance()
     The shared instance is created when getInstance() is first called.
     */
    private static final class Holder {
        static final Analyzer INSTANCE = new ZMailCustomAnalyzer();
    }

    public static Analyzer getInstance() {
        return ZMailCustomAnalyzer.Holder.INSTANCE;
    }
}
