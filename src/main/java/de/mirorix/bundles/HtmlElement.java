package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A form field of a web page (its element id and value type) that the content collector fills
 * with the last entered value and reads back for the contest e-mail.
 */
public class HtmlElement implements Parcelable {

    /**
     * Value type of a form field; the JavaScript identifier is the DOM property holding the value.
     */
    public enum ElementType {
        BOOL("checked"), STRING("value");

        private final String mJavascriptIdentifier;

        private ElementType(String javascriptIdentifier) {
            mJavascriptIdentifier = javascriptIdentifier;
        }

        public String getJavascriptIdentifier() {
            return mJavascriptIdentifier;
        }
    }

    private final String mKey;
    private final ElementType mType;

    public HtmlElement(String key, ElementType type) {
        mKey = key;
        mType = type;
    }

    private HtmlElement(Parcel in) {
        mKey = in.readString();
        String typeName = in.readString();
        mType = typeName != null ? ElementType.valueOf(typeName) : ElementType.STRING;
    }

    /**
     * The id of the element in the page, also the key of the remembered value.
     */
    public String getKey() {
        return mKey;
    }

    public ElementType getType() {
        return mType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mType != null ? mType.name() : null);
    }

    public static final Parcelable.Creator<HtmlElement> CREATOR = new Parcelable.Creator<HtmlElement>() {
        @Override
        public HtmlElement createFromParcel(Parcel in) {
            return new HtmlElement(in);
        }

        @Override
        public HtmlElement[] newArray(int size) {
            return new HtmlElement[size];
        }
    };
}
