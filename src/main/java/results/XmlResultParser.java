package results;

import java.io.StringReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class which contains parsing methods for result XML and image graphics (SVG) blocks.
 */
final class XmlResultParser {

    /**
     * Reads the id of an svg element and of the g elements one level below the document root. IDs
     * that are missing or not integers are skipped. IDs read before a parser error are kept.
     */
    static ParsedGraphics parseGraphics(String text) {
        ParsedGraphics output = new ParsedGraphics();

        int svgId = -1;
        XmlCursor cursor;
        try {
            cursor = new XmlCursor(text);

            // Parse out the SVG ID first.
            if (cursor.seekElement("svg")) {
                // The image ID is taken only when the svg element is the document root, at depth
                // 0.
                boolean rootTag = cursor.depth == 0;
                if (rootTag) {
                    try {
                        svgId = Integer.valueOf(cursor.getAttribute("id"));
                    } catch (Exception e) {
                        // A missing or invalid ID is skipped.
                    }
                }
                // Now see all contained graphics element IDs.
                while (cursor.seekElement("g")) {
                    // Depth 1 means a direct child of the root, so nested g elements are ignored.
                    if (cursor.depth == 1) {
                        try {
                            output.elementIds.add(Integer.valueOf(cursor.getAttribute("id")));
                        } catch (Exception e) {
                            // A missing or invalid ID is skipped.
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parsing stops at the first parser error.
        }

        // A zero or negative ID leaves svgId at -1, meaning no image.
        if (svgId > 0) output.svgId = svgId;

        return output;
    }

    /**
     * Parses the given XML result block and returns the parsed result IDs within that block.
     *
     * @param text to parse.
     * @return ParsedResultSet containing the IDs.
     */
    public static ParsedResultSet parseResults(String text) {
        // Set up internal variables.
        ParsedResultSet output = new ParsedResultSet();
        XmlCursor cursor;
        int firstValidId = -1;

        // Set up the parser.
        try {
            cursor = new XmlCursor(text);

            // Iterate over results to extract.
            while (cursor.seekElement("result")) {

                Integer id = cursor.getIntAttribute("id");
                // Zero, negative, missing or non-integer IDs are skipped.
                if (id != null && id > 0) {
                    output.resultIds.add(id);
                    // Keeps the first positive result ID, which serves below as a fallback image
                    // ID.
                    if (firstValidId <= 0) {
                        firstValidId = id;
                    }
                }

                Integer imageId = cursor.getIntAttribute("image_id");
                if (imageId != null && imageId > 0) {
                    output.imageIds.add(imageId);
                }

                Integer version = cursor.getIntAttribute("version");
                // When several result elements carry a version, the last one wins.
                if (version != null) {
                    output.version = version;
                }
            }
        } catch (Exception e) {
            // Parsing stops at the first parser error.
        }

        // Assume older version if we don't see a version explicitly.
        if (output.version == -1) {
            output.version = 1;
            // With no version attribute at all, a block that has result IDs but no image_id gets
            // its first valid result ID as its image ID. For example, <result id="12"/> alone
            // gives imageIds {12}. Because resultIds is non-empty here, firstValidId is positive.
            if (output.resultIds.size() > 0 && output.imageIds.size() == 0) {
                output.imageIds.add(firstValidId);
            }
        }

        return output;
    }

    /**
     * Holds parsed graphics data.
     */
    static class ParsedGraphics {
        public int svgId = -1;
        public HashSet<Integer> elementIds = new HashSet<Integer>();
    }

    /**
     * Holds a set of parsed IDs.
     */
    static class ParsedResultSet {
        public HashSet<Integer> resultIds = new HashSet<Integer>();
        public HashSet<Integer> imageIds = new HashSet<Integer>();
        public int version = -1;
    }

    /**
     * Cursor which moves over the XML document.
     */
    private static class XmlCursor {

        private XmlPullParser parser;

        // Current depth in the tree, tracked from the start and end tags seen.
        // It is -1 until the first start tag has been seen.
        int depth = -1;

        public XmlCursor(String xmlString) throws Exception {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            this.parser = factory.newPullParser();
            this.parser.setInput(new StringReader(xmlString));
        }

        /**
         * Iterate to the start of the next element with the given name.
         *
         * @param name of the START_TAG to look for.
         * @return boolean stating whether or not the tag was found before the end of the document.
         */
        public boolean seekElement(String name) throws Exception {

            // Before any start tag, the current event (START_DOCUMENT at first) is examined
            // without advancing, so a matching root element is not skipped. Later calls advance
            // first, so the element just returned is not found again. Parser errors propagate to
            // the caller.
            boolean passive = false;
            int eventType = 0;

            // We don't have a definite depth yet, so examine the current event first.
            if (this.depth <= -1) {
                eventType = this.parser.getEventType();
                passive = true;
            }
            // Otherwise continue from the next event.

            while (true) {
                // Unless examining the current event, move to the next one.
                if (!passive) {
                    eventType = this.parser.next();
                }

                // We discovered the end of the document.
                if (eventType == XmlPullParser.END_DOCUMENT) return false;

                // We discovered the beginning of a tag.
                else if (eventType == XmlPullParser.START_TAG) {
                    String foundName = this.parser.getName();
                    // Depth counts the found element itself: the root is 0 and its children are 1.
                    this.depth++;

                    // The tag that we found is the one that we were walking towards.
                    if (foundName.equals(name)) {
                        return true;
                    }
                }

                // We discovered the end of a tag.
                else if (eventType == XmlPullParser.END_TAG) {
                    this.depth--;
                }

                // Not passive - to the next event, please.
                passive = false;
            }
        }

        /**
         * Get an attribute from the current tag.
         *
         * @param name of the attribute to obtain.
         * @return String value of the attribute. Null, if the attribute is not present.
         */
        public String getAttribute(String name) {
            return this.parser.getAttributeValue(null, name);
        }

        /**
         * Parse an attribute from the current element into an integer.
         *
         * @param name of the attribute to parse.
         * @return Integer if valid and parsed. Null if missing or invalid.
         */
        public Integer getIntAttribute(String name) {
            try {
                // A missing attribute passes null to Integer.valueOf, which throws
                // NumberFormatException. Missing and non-numeric values therefore both return
                // null.
                return Integer.valueOf(getAttribute(name));
            } catch (Exception e) {
                return null;
            }
        }
    }

}
