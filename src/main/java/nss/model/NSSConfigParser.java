/*
 * Reads key/value pairs from bundled XML resources. `parserFor` maps the section titles
 * "functions" and "position" to an XML resource of the same name in the app package. `GetSection`
 * scans that resource for the `words` element whose first attribute equals `info` and collects its
 * `word` children. `GetValue` builds the whole section and then looks up one key, so every call
 * parses the resource again.
 */
package nss.model;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class NSSConfigParser implements ConfigXMLParser {

    private final Context context;

    public NSSConfigParser(Context context){
        this.context = context;
    }

    /**
     * Returns null for any other title, or when getIdentifier returns 0 because the resource does
     * not exist.
     */
    private XmlPullParser parserFor(String title){
        String xmlName = null;
        switch (title){
            case "functions":
                xmlName = "functions";
                break;
            case "position":
                xmlName = "position";
                break;
        }

        if (xmlName == null) {
            return null;
        }

        Resources res = context.getResources();
        int id = res.getIdentifier(xmlName, "xml", context.getPackageName());
        if (id == 0) return null;
        return res.getXml(id);
    }

    @Override
    public HashMap<String, String> GetSection(String title, String info) {
        boolean found = false;
        XmlPullParser parser = parserFor(title);
        HashMap<String, String> ret = new HashMap<String, String>();
        // An unknown title, a missing resource or a null info each yield an empty map, never null.
        if (parser == null || info == null) return ret;
        try {
            while (parser.getEventType()!= XmlPullParser.END_DOCUMENT) {

                if(parser.getEventType()== XmlPullParser.START_TAG){
                    String tmp = parser.getName();
                    if ("words".equals(tmp)) {
                        // Attributes are read by position, not by name: the first attribute of
                        // words is the match value, and word's first and second attributes are key
                        // and value.
                        String _info = parser.getAttributeValue(0);
                        if(info.equals(_info)){
                            found = true;
                        }
                    } else if (found && "word".equals(tmp)) {
                        String key = parser.getAttributeValue(0);
                        String value = parser.getAttributeValue(1);
                        if (key != null && value != null) {
                            ret.put(key, value);
                        }
                    }
				}

                // Stops at the first closing words tag after a match, so a later words element
                // with the same value is never read.
                if(parser.getEventType()== XmlPullParser.END_TAG) {
                    String _info = parser.getName();
                    if ("words".equals(_info)) {
                        if(found){
                            break;
                        }
                    }
                }

				parser.next();
			}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
        }

        return ret;
    }

    @Override
    public String GetValue(String title, String info, String key) {
        if (info == null || key == null) return null;
        HashMap<String, String> matdRet = GetSection(title, info);
        return matdRet.get(key);
    }
}
