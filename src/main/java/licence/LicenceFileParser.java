/*
 * Reads licence XML text with an Android pull parser into one flat map. Plain elements become keys
 * mapped to their text, container elements licenseData, features and entry are descended into, and
 * inside entry the children are grouped into nested maps named feature0, feature1 and so on, a new
 * one begun by each key element. The map and the feature counter are instance state reused across
 * calls: parseLicenceFile clears the map, resets the counter and returns that same map object each
 * time.
 */
package licence;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LicenceFileParser {

    private static final Logger LOGGER = Logger.getLogger("global");

    /**
     * Starts at -1 so the first "key" element produces "feature0"; reset after every parse.
     */
    private int featureIndex;

    private XmlPullParser xmlParser;
    private Map licenceData;

    public LicenceFileParser() {
        featureIndex = -1;
        xmlParser = Xml.newPullParser();
        licenceData = new HashMap<>();
        LOGGER.log(Level.FINEST, "STLicenseFileParser instance created");
    }

    /**
     * Nested calls write into the shared map and return it, so the putAll calls only re-add
     * existing entries; the loop ends at this element's own END_TAG because children consume their
     * end tags.
     */
    private Map parseNode(String tagName, boolean isFeature) throws IOException, XmlPullParserException {
        LOGGER.log(Level.FINEST, "Called parseCurrentXmlNode");
        xmlParser.require(XmlPullParser.START_TAG, "", tagName);

        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String currentName = xmlParser.getName();
            switch (currentName) {
                case "licenseData":
                case "features":
                    licenceData.putAll(parseNode(currentName, false));
                    break;
                case "entry":
                    licenceData.putAll(parseNode(currentName, true));
                    break;
                default:
                    if (isFeature) {
                        addFeatureEntry(currentName);
                    } else {
                        // Non-feature values of the same name overwrite earlier ones, so the last
                        // occurrence wins.
                        licenceData.put(currentName, readText());
                    }
                    break;
            }
        }
        return licenceData;
    }

    /**
     * The map is cleared before the null check, so earlier results are gone even when this throws.
     */
    public Map parseLicenceFile(String licence) throws LicenceParseException {
        LOGGER.log(Level.FINEST, "Called parseLicenceFile");
        licenceData.clear();
        if (licence == null || licence.isEmpty()) {
            throw new LicenceParseException("An error occurred while parsing the XML licence file. " +
                    "The licence file could not be found.");
        }
        Map parsedData;
        try {
            xmlParser.setInput(new StringReader(licence));
            // Skips to the root start tag, which parseNode then requires to be "license" with an
            // empty namespace.
            xmlParser.nextTag();
            parsedData = licenceData = parseNode("license", false);
        } catch (XmlPullParserException | IOException e) {
            featureIndex = -1;
            throw new LicenceParseException("An error occurred while parsing the XML licence file. " +
                    e.getLocalizedMessage());
        }
        featureIndex = -1;
        // A well-formed file with no recognised content is rejected as well.
        if (parsedData.isEmpty()) {
            throw new LicenceParseException("The licence file could not be parsed correctly.");
        }
        return licenceData;
    }

    /**
     * Creates the feature map with its first entry; reached only when that feature name is not yet
     * present.
     */
    private void addNestedEntry(String key, String feature) throws IOException, XmlPullParserException {
        Map keyAndValue = new HashMap<>();
        keyAndValue.put(key, readText());
        licenceData.put(feature, keyAndValue);
    }

    /**
     * Afterwards parseLicenceFile would dereference the null fields, so this must be the last
     * call.
     */
    public void release() {
        xmlParser = null;
        if (licenceData != null && !licenceData.isEmpty()) {
            licenceData.clear();
        }
        licenceData = null;
    }

    private void addFeatureEntry(String key) throws IOException, XmlPullParserException {
        // Each "key" element starts a new feature map.
        if (key.equals("key")) {
            featureIndex++;
        }
        String feature = "feature" + featureIndex;
        if (!licenceData.containsKey(feature)) {
            addNestedEntry(key, feature);
        } else {
            setFeatureEntry(key, feature);
        }
    }

    private void setFeatureEntry(String key, String feature) throws IOException, XmlPullParserException {
        Map instance = (Map) licenceData.get(feature);
        if (instance != null) {
            instance.put(key, readText());
        }
    }

    /**
     * An empty element returns "" with the parser on its END_TAG; otherwise nextTag moves to the
     * END_TAG after the text.
     */
    private String readText() throws IOException, XmlPullParserException {
        String result = "";
        if (xmlParser.next() == XmlPullParser.TEXT) {
            result = xmlParser.getText();
            xmlParser.nextTag();
        }
        return result;
    }
}
