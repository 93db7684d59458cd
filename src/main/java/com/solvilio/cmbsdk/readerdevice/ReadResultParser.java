/*
 * Builds the ReadResults for one read event from the simple results that arrive in a
 * ComplexResult. assembleResults first sorts those results by type into the XML text, read strings
 * keyed by id, and the image and graphics maps. It then creates one ReadResult per XML result
 * element, or per plain read string when no XML came, and keeps each result's raw bytes in a
 * parallel list. A native formatter can then add parsed text and JSON to each result. The image
 * maps persist on the instance between calls.
 */
package com.solvilio.cmbsdk.readerdevice;

import com.lormebex.MWParser;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import results.ComplexResult;
import results.SimpleResult;

/**
 * Turns the simple results of one read event into ReadResults. An XML result
 * (&lt;result id image_id&gt;&lt;general&gt;status, readStringEncoding, full_string, isGS1,
 * symbology, ...&lt;/general&gt;&lt;/result&gt;) gives the main result first, then one sub-result
 * per nested &lt;result&gt;. A read string without XML gives one result. Images and image graphics
 * are matched to a result by its image id.
 */
class ReadResultParser {

    /** Encoding used until ReaderDevice.setReadStringEncoding is called. */
    static ReadStringEncoding defaultEncoding = ReadStringEncoding.AUTO;

    /**
     * Keyed by image id. They are filled by assembleResults and never cleared, so ids from an
     * earlier call on the same instance can still match.
     */
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<Integer, String> graphics = new HashMap<>();

    /**
     * With a parser other than NONE, each result's raw bytes are also handed to MWParser, which
     * takes the parser's ordinal in ReaderDevice.ResultParser and the bytes.
     */
    ReadResults assembleResults(ComplexResult complexResult, ReaderDevice.ResultParser parser,
                                ReadStringEncoding encoding, DataManDeviceClass deviceClass) {
        // If several READ_XML results arrive, the last one wins; the same goes for duplicate ids
        // in the maps below.
        String xml = null;
        Map<Integer, String> readStrings = new HashMap<>();
        for (SimpleResult simple : complexResult.getResults()) {
            ResultType type = simple.getKey().getType();
            int id = simple.getKey().getId();
            if (type == ResultType.READ_XML) {
                xml = simple.getText();
            } else if (type == ResultType.READ_STRING) {
                readStrings.put(id, simple.getText());
            } else if (type == ResultType.IMAGE) {
                images.put(id, simple.getImageBytes());
            } else if (type == ResultType.IMAGE_GRAPHICS) {
                graphics.put(id, simple.getText());
            }
        }

        // These two lists stay parallel: rawStrings entry i holds the bytes of results entry i,
        // and the parser loop below depends on that pairing.
        ArrayList<ReadResult> results = new ArrayList<>();
        ArrayList<byte[]> rawStrings = new ArrayList<>();
        if (xml != null) {
            Element root;
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            } catch (Exception e) {
                // Any parse failure, malformed or empty XML alike, surfaces as this unchecked
                // exception, and no results are returned.
                throw new IllegalArgumentException("Result XML could not be parsed", e);
            }
            // The root element becomes the first result. Only its direct <result> children follow;
            // deeper nesting is not visited.
            addResult(root, xml, encoding, results, rawStrings);
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "result".equals(n.getNodeName())) {
                    addResult((Element) n, xml, encoding, results, rawStrings);
                }
            }
        } else {
            // Without XML, results follow the HashMap's iteration order, not arrival order.
            for (Map.Entry<Integer, String> entry : readStrings.entrySet()) {
                ReadResult result = new ReadResult();
                result.setResultId(entry.getKey());
                result.setReadString(entry.getValue());
                // An empty read string marks a failed read.
                result.setGoodRead(!entry.getValue().isEmpty());
                result.setSymbology(Symbology.UNKNOWN);
                attachImage(result, entry.getKey());
                results.add(result);
                rawStrings.add(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }

        // A null parser is treated like NONE.
        if (parser != null && parser != ReaderDevice.ResultParser.NONE) {
            for (int i = 0; i < results.size(); i++) {
                try {
                    // A Throwable from either call leaves that result partly parsed or unparsed.
                    // The loop still continues with the next result.
                    results.get(i).setParsedText(MWParser.MWPgetFormattedText(parser.ordinal(), rawStrings.get(i)));
                    results.get(i).setParsedJson(MWParser.MWPgetJSON(parser.ordinal(), rawStrings.get(i)));
                } catch (Throwable t) {
                    // The parser is a native library; where it cannot load (an Error, not an
                    // Exception) the result is delivered unparsed.
                }
            }
        }
        // xml stays null here when no READ_XML result arrived.
        return new ReadResults(results, xml);
    }

    private void addResult(Element element, String xml, ReadStringEncoding encoding,
                           ArrayList<ReadResult> results, ArrayList<byte[]> rawStrings) {
        ReadResult result = new ReadResult();
        result.setResultId(intAttribute(element, "id"));
        result.setXml(xml);
        Element general = child(element, "general");
        // These defaults remain when <general> or one of its tags is absent: empty bytes, UNKNOWN
        // symbology and no charset.
        byte[] bytes = new byte[0];
        Symbology symbology = Symbology.UNKNOWN;
        String charsetName = null;
        if (general != null) {
            for (Node n = general.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                String name = n.getNodeName();
                String text = n.getTextContent().trim();
                if ("status".equals(name)) {
                    // Only the exact trimmed text "GOOD READ" counts as a good read.
                    result.setGoodRead("GOOD READ".equals(text));
                } else if ("full_string".equals(name)) {
                    // The MIME decoder tolerates line breaks inside the base64 text. Otherwise the
                    // trimmed text is taken as UTF-8 bytes.
                    bytes = "base64".equals(((Element) n).getAttribute("encoding"))
                            ? Base64.getMimeDecoder().decode(text)
                            : text.getBytes(StandardCharsets.UTF_8);
                } else if ("readStringEncoding".equals(name)) {
                    // An empty value becomes null, so the decoder receives no charset name.
                    charsetName = text.isEmpty() ? null : text;
                } else if ("isGS1".equals(name)) {
                    result.setGS1("1".equals(text));
                } else if ("symbology".equals(name)) {
                    // This is a linear search by name. If nothing matches, the symbology stays
                    // UNKNOWN.
                    for (Symbology s : Symbology.values()) {
                        if (s.getName().equals(text)) {
                            symbology = s;
                            break;
                        }
                    }
                } else {
                    // e.g. symbologyExtra, decode_time
                    result.addResultExtra(name, text);
                }
            }
        }
        result.setSymbology(symbology);
        // Decoding runs after the loop, so charset and symbology are known whatever order the tags
        // came in.
        result.setReadString(new ReadStringDecoder().decode(bytes, encoding, charsetName, symbology));
        attachImage(result, intAttribute(element, "image_id"));
        results.add(result);
        rawStrings.add(bytes);
    }

    private void attachImage(ReadResult result, int imageId) {
        result.setImageData(images.get(imageId));
        result.setImageGraphics(graphics.get(imageId));
    }

    private static int intAttribute(Element element, String name) {
        try {
            // DOM returns "" for a missing attribute, which throws here and gives -1. For example,
            // " 12 " gives 12.
            return Integer.parseInt(element.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns the first direct child element with that name, or null if there is none.
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
