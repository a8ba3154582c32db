package com.smartadserver.android.coresdk.util

/**
 * A helper class providing some util methods for HTML manipulation.
 */
internal object SCSHtmlUtil {

    private const val HTML_WRAPPER_BEGIN =
        "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/></head><body style=\"text-align:center;margin:0\">"
    private const val HTML_WRAPPER_END = "</body></html>"

    /**
     * Corrects passed HTML String by adding the <html>, <head> and <body> tags if needed.
     *
     * @param source the html to be corrected
     * @return the html, corrected
     */
    @JvmStatic
    fun correctHtml(source: String): String {

        // Lowercase tags
        var correctedHtml = source
        for (tag in arrayOf("<html", "<head", "</head>", "<body", "</body>", "</html>")) {
            // Replaces any case variant with the lowercase tag, so the case-sensitive checks below
            // also find tags such as "<HTML" or "</Head>".
            correctedHtml = correctedHtml.replace(tag, tag, ignoreCase = true)
        }

        // Wrap HTML with <html> if needed
        if (false == correctedHtml.contains("<html")) {
            // The wrapper already holds a head with the viewport meta, so wrapped fragments also
            // pass the head check below.
            correctedHtml = HTML_WRAPPER_BEGIN + correctedHtml + HTML_WRAPPER_END
        }

        // Wrap HTML with <head> if needed
        if (false == correctedHtml.contains("</head>")) {
            // Reached only when an <html> tag exists without </head>; an empty head is inserted
            // before every "<body" occurrence.
            correctedHtml = correctedHtml.replace("<body", "<head></head><body")
        }
        return correctedHtml
    }

    /**
     * Insert a javascript tag using url in a HTML document
     *
     * @param source    the html document in which the tag should be injected
     * @param scriptUrl the javascript file url
     * @param first     whether it should be inserted at the beginning of the <head> tags (or of the document) rather than at their end
     * @return the HTML document with javascript tag grafted
     */
    @JvmStatic
    fun injectJavascriptTagUrl(source: String, scriptUrl: String, first: Boolean): String {
        val jsString = "<script src=\"$scriptUrl\"></script>"
        return injectScript(source, jsString, first)
    }

    /**
     * Insert a javascript tag using content in a HTML document
     *
     * @param source        the html document in which the tag should be injected
     * @param scriptContent the javascript content
     * @param first         whether it should be inserted at the beginning of the <head> tags (or of the document) rather than at their end
     * @return the HTML document with javascript tag grafted
     */
    @JvmStatic
    fun injectJavascriptTagContent(source: String, scriptContent: String, first: Boolean): String {
        val jsString = "<script>$scriptContent</script>"
        return injectScript(source, jsString, first)
    }

    /**
     * Inject a javascript script declaration in a html document
     *
     * @param htmlPart        the html document in which the tag should be injected
     * @param scriptTags      a script html tag like <script src="<targeted script url>"></script> or <script></script>
     * @param insertInAllHead whether it should be inserted at the beginning of the <head> tags (or of the document) rather than at their end
     * @return the HTML document with javascript tag grafted
    */
    @JvmStatic
    private fun injectScript(htmlPart: String, scriptTags: String, insertInAllHead: Boolean): String {
        // Insert it
        var codeWithTags = if (insertInAllHead) {
            "(<head\\b[^>]*>)".toRegex().replace(htmlPart) { it.value + scriptTags }
        } else {
            // Places the script before every closing head tag in the document.
            htmlPart.replace("</head>", "$scriptTags</head>")
        }

        // If <head> tag is not found, we add it at the top or bottom
        if (!codeWithTags.contains(scriptTags)) {
            // The check compares text, so if no head tag was found the script goes first or last
            // in the document; if the document already held an identical tag, nothing is added.
            codeWithTags = if (insertInAllHead) {
                scriptTags + codeWithTags
            } else {
                codeWithTags + scriptTags
            }
        }

        return codeWithTags
    }
}
