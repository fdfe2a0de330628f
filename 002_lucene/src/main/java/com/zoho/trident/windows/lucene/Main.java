package com.zoho.trident.windows.lucene;

public class Main {
    public static void main(String[] args) {
        // Exits at once with status zero. This entry point does no work.
        System.exit(0);
    }
}
