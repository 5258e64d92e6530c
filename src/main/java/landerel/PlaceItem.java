/*
 * Holds one place's page-layout settings (margins, header, footer and sign text with their flags,
 * and image paths with size limits) read from a JSON row. The JSONObject constructor splits the
 * margins string and walks the imgsPaths array, setting each role's current path and saved path to
 * the same value. Because of this, hasImageChanges stays false until a caller changes a current
 * path.
 */
package landerel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceItem{

    public String id;

    /**
     * Stored form is top|right|bottom|left, separated by '|'.
     */
    public String margins;
    public String marginTop;
    public String marginRight;
    public String marginBottom;
    public String marginLeft;

    /**
     * Size limits default to empty strings and keep that value when an image entry has no
     * maxHeight or maxWidth; the footer has no limits.
     */
    public String headerMaxHeight = "";
    public String headerMaxWidth = "";
    public String logoMaxHeight = "";
    public String logoMaxWidth = "";
    public String signMaxHeight = "";
    public String signMaxWidth = "";

    public boolean headFlag;
    public String headTxt;
    public boolean footerFlag;
    public String footerTxt;
    public boolean readyPaper;
    public String logoPath;
    /**
     * Each saved path holds the value read from JSON, and hasImageChanges compares it against the
     * matching current path.
     */
    public String savedLogoPath;
    public String headerPath;
    public String savedHeaderPath;
    public String footerPath;
    public String savedFooterPath;

    // JSON array of image entries, each keyed by its index and tagged with its role in "fun"
    public String imgsPaths;
    public boolean signFlag;
    public String sign;
    public String signPath;
    public String savedSignPath;
    public boolean diagnosisFlag;
    /**
     * Leaves every path null, and hasImageChanges calls equals on the saved paths, so all four
     * must be set before it is used.
     */
    public PlaceItem(){};

    /**
     * True when any of the four current paths differs from its saved path. For example, a logoPath
     * of 'b.png' against a savedLogoPath of 'a.png' gives true even if the others match.
     */
    public boolean hasImageChanges(  ) {
        return  ! ( savedLogoPath.equals( logoPath ) &&
        savedHeaderPath.equals( headerPath ) && 
        savedSignPath.equals( signPath ) && 
        savedFooterPath.equals( footerPath ) );
    }

    public PlaceItem( JSONObject place ) {
        super();
        try {
            id = place.getString( "id" );
            // The -1 limit keeps trailing empty parts, so '5|5||' gives four parts with the last
            // two empty, not two parts.
            String[] splitMarg = place.getString("margins").split("\\|", -1);
            this.marginTop = splitMarg[0];
            // With fewer than four parts, such as '10|5', right, bottom and left all become '0',
            // including a right value that was present.
            try {
                this.marginRight = splitMarg[1];
                this.marginBottom = splitMarg[2];
                this.marginLeft = splitMarg[3];
            }catch (ArrayIndexOutOfBoundsException e) {
                this.marginRight = "0";
                this.marginBottom = "0";
                this.marginLeft = "0";
            }
            // Flags are stored as text, and parseBoolean returns true only for 'true' in any case,
            // so every other value becomes false.
            this.readyPaper = Boolean.parseBoolean(place.getString("readyPaper"));
            this.headFlag = Boolean.parseBoolean(place.getString("headFlag"));
            this.headTxt = place.getString("headTxt");
            // Paths start empty, so a role with no image entry keeps an empty string, which
            // buildImageArray in PlaceStore treats as no image.
            this.logoPath = "";
            this.savedLogoPath = "";
            this.headerPath = "";
            this.savedHeaderPath = "";
            this.signFlag = Boolean.parseBoolean(place.getString("signFlag"));
            this.sign = place.getString("sign");
            this.signPath = "";
            this.savedSignPath = "";
            this.diagnosisFlag = Boolean.parseBoolean(place.getString("diagnosisFlag"));
            this.footerFlag = Boolean.parseBoolean(place.getString("footerFlag"));
            this.footerTxt = place.getString("footerTxt");
            this.footerPath = "";
            this.savedFooterPath = "";
            this.imgsPaths = place.getString("imgsPaths");

            JSONArray pathArray = new JSONArray( imgsPaths );
            int i = 0;
            while( i < pathArray.length() ) {
                JSONObject imgObj = pathArray.getJSONObject( i );
                String functionality = imgObj.getString( "fun" );
                // Each entry keeps its path under its own array index as the key, so entry 2 is
                // read with key '2'.
                String imgPath = imgObj.getString(i + "");
                // Roles are checked independently, so if two entries share a role the later one
                // wins. An entry with any other role is skipped.
                if ( functionality.equals("header") ) {
                    this.headerPath = imgPath;
                    this.savedHeaderPath = imgPath;
                    if (imgObj.has("maxHeight")) {
                        this.headerMaxHeight = imgObj.getString("maxHeight");
                    }
                    if (imgObj.has("maxWidth")) {
                        this.headerMaxWidth = imgObj.getString("maxWidth");
                    }
                }
                if ( functionality.equals("logo") ) {
                    this.logoPath = imgPath;
                    this.savedLogoPath = imgPath;
                    if (imgObj.has("maxHeight")) {
                        this.logoMaxHeight = imgObj.getString("maxHeight");
                    }
                    if (imgObj.has("maxWidth")) {
                        this.logoMaxWidth = imgObj.getString("maxWidth");
                    }
                }
                if ( functionality.equals("sign") ) {
                    this.signPath = imgPath;
                    this.savedSignPath = imgPath;
                    if (imgObj.has("maxHeight")) {
                        this.signMaxHeight = imgObj.getString("maxHeight");
                    }
                    if (imgObj.has("maxWidth")) {
                        this.signMaxWidth = imgObj.getString("maxWidth");
                    }
                }
                if ( functionality.equals("footer") ) {
                    this.footerPath = imgPath;
                    this.savedFooterPath = imgPath;
                }
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
