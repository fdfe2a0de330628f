package com.zoho.trident.lucene;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import org.apache.lucene.analysis.email.UAX29URLEmailTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Tells whether a search value is one whole e-mail address or URL, recognised by the same
 * tokenizer that fills the contentUrls field.
 */
public final class EntityExtractor {

    public enum EntityType {
        NONE,
        EMAIL,
        URL
    }

    private EntityExtractor() {
    }

    /**
     * EMAIL or URL only when the trimmed value is a single token of that type; NONE otherwise.
     */
    public static EntityType getEntityType(String value) {
        String text = value.trim();
        try (UAX29URLEmailTokenizer tokenizer = new UAX29URLEmailTokenizer()) {
            CharTermAttribute termAtt = tokenizer.addAttribute(CharTermAttribute.class);
            TypeAttribute typeAtt = tokenizer.addAttribute(TypeAttribute.class);
            tokenizer.setReader(new StringReader(text));
            tokenizer.reset();
            EntityType type = EntityType.NONE;
            if (tokenizer.incrementToken() && termAtt.toString().equals(text)) {
                String tokenType = typeAtt.type();
                if (UAX29URLEmailTokenizer.TOKEN_TYPES[UAX29URLEmailTokenizer.EMAIL].equals(tokenType)) {
                    type = EntityType.EMAIL;
                } else if (UAX29URLEmailTokenizer.TOKEN_TYPES[UAX29URLEmailTokenizer.URL].equals(tokenType)) {
                    type = EntityType.URL;
                }
            }
            tokenizer.end();
            return type;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
