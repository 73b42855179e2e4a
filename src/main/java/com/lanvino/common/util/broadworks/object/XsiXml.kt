package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/** Reading and writing the XSI documents, which all live in one namespace. */
internal object XsiXml {
    const val NAMESPACE = "http://schema.broadsoft.com/xsi"

    fun parse(text: String): Element =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement

    /** The text of the first descendant named [tag], or "" when there is none. */
    fun text(element: Element, tag: String): String = element.getElementsByTagName(tag).item(0)?.textContent?.trim() ?: ""

    fun bool(element: Element, tag: String): Boolean = text(element, tag).toBoolean()

    /** The descendants named [tag], in document order. */
    fun children(element: Element, tag: String): List<Element> {
        val nodes = element.getElementsByTagName(tag)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    /** One element per pair, its value escaped; a pair whose value is null is left out. */
    fun fields(vararg fields: Pair<String, Any?>): String = fields.filter { it.second != null }
            .joinToString("") { "<${it.first}>${escape(it.second.toString())}</${it.first}>" }

    fun document(root: String, body: String): String = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><$root xmlns=\"$NAMESPACE\">$body</$root>"

    private fun escape(value: String): String =
            value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
