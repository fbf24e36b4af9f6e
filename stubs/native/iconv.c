/* Stands in for the SDK-bundled libiconv: the app only loads it, so it is empty. */
