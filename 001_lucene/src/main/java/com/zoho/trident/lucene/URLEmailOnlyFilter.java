/*
 * Token filter that keeps only tokens whose type attribute is the URL or email type, so it needs a
 * tokenizer upstream that sets those types.
 */
package com.zoho.trident.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public final class URLEmailOnlyFilter extends TokenFilter {
    private static final String URL_TYPE = "<URL>";
    private static final String EMAIL_TYPE = "<EMAIL>";
    private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);


    public URLEmailOnlyFilter(TokenStream input) {
        super(input);
    }
    @Override
    public boolean incrementToken() throws IOException {
        // Pulls input tokens until one matches, discarding each skipped token, and returns false
        // once the input runs out.
        while (input.incrementToken()) {
            final String type =typeAtt.type();
            if(URL_TYPE.equals(type) || EMAIL_TYPE.equals(type)){
                return true;
            }
        }
        return false;
    }
}
