/*
 * Maps XML Schema built-in type codes from Xerces to the StorageType codes used for database
 * columns, with one table for attribute values and one for element content. The tables agree on
 * most codes but differ in places: decimal gives INTEGER for attributes and FLOAT for elements,
 * xs:integer gives FLOAT for attributes and INTEGER for elements, and base64Binary and unavailable
 * types give SMALL_TEXT for attributes but LONG_TEXT for elements. Only the element table inspects
 * the schema, picking text width for string-like content from a maxLength facet. Codes not listed
 * fall to SMALL_TEXT in both.
 */
package execute;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSFacet;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;

public class PSVITypesToDBTypes {

    /**
     * Chooses a column type from the type code alone, so attribute strings of any declared length
     * map to SMALL_TEXT.
     */
    public static int toDBTypeForAttributes(int psviType) {

        switch (psviType) {
            case XSConstants.ANYSIMPLETYPE_DT:
            case XSConstants.STRING_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.BOOLEAN_DT:
                return StorageType.BOOL;
            case XSConstants.DECIMAL_DT:
                return StorageType.INTEGER;
            case XSConstants.FLOAT_DT:
            case XSConstants.DOUBLE_DT:
                return StorageType.FLOAT;
            case XSConstants.DURATION_DT:
                return StorageType.INTEGER;
            case XSConstants.DATETIME_DT:
                return StorageType.DATE;
            case XSConstants.TIME_DT:
                return StorageType.TIME;
            case XSConstants.DATE_DT:
                return StorageType.DATE;
            case XSConstants.GYEARMONTH_DT:
                return StorageType.DATE;
            case XSConstants.GYEAR_DT:
                return StorageType.INTEGER;
            case XSConstants.GMONTHDAY_DT:
                return StorageType.DATE;
            case XSConstants.GDAY_DT:
                return StorageType.INTEGER;
            case XSConstants.GMONTH_DT:
                return StorageType.INTEGER;
            // hexBinary is given an INTEGER column in both tables.
            case XSConstants.HEXBINARY_DT:
                return StorageType.INTEGER;
            case XSConstants.BASE64BINARY_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.ANYURI_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.QNAME_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.NOTATION_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.NORMALIZEDSTRING_DT:
            case XSConstants.TOKEN_DT:
            case XSConstants.LANGUAGE_DT:
            case XSConstants.NMTOKEN_DT:
            case XSConstants.NAME_DT:
            case XSConstants.NCNAME_DT:
            case XSConstants.ID_DT:
            case XSConstants.IDREF_DT:
            case XSConstants.ENTITY_DT:
                return StorageType.SMALL_TEXT;
            // xs:integer itself maps to FLOAT here, while the integer types derived from it below
            // map to INTEGER.
            case XSConstants.INTEGER_DT:
                return StorageType.FLOAT;
            case XSConstants.NONPOSITIVEINTEGER_DT:
            case XSConstants.NEGATIVEINTEGER_DT:
            case XSConstants.LONG_DT:
            case XSConstants.INT_DT:
            case XSConstants.SHORT_DT:
            case XSConstants.BYTE_DT:
            case XSConstants.NONNEGATIVEINTEGER_DT:
            case XSConstants.UNSIGNEDLONG_DT:
            case XSConstants.UNSIGNEDINT_DT:
            case XSConstants.UNSIGNEDSHORT_DT:
            case XSConstants.UNSIGNEDBYTE_DT:
            case XSConstants.POSITIVEINTEGER_DT:
            // LISTOFUNION_DT is grouped with the integer types and so gets INTEGER.
            case XSConstants.LISTOFUNION_DT:
                return StorageType.INTEGER;
            case XSConstants.LIST_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.UNAVAILABLE_DT:
                return StorageType.SMALL_TEXT;
            // Any code not matched above, including negative or unknown values, falls back to
            // SMALL_TEXT.
            default:
                return StorageType.SMALL_TEXT;
        }
    }

    /**
     * elemPSVI is read only for the string and anySimpleType codes; every other code ignores it,
     * so a null there does no harm, and a null for the string codes is caught and yields
     * LONG_TEXT.
     */
    public static int toDBTypeForElements(int psviType, ElementPSVI elemPSVI) {

        switch (psviType) {
            case XSConstants.ANYSIMPLETYPE_DT:
            case XSConstants.STRING_DT:
                XSSimpleTypeDecl st = null;

                try {
                    // The cast expects the declared type to be a Xerces simple type; a complex
                    // type, a missing declaration or a null elemPSVI throws, lands in the catch
                    // below and yields LONG_TEXT.
                    st = (XSSimpleTypeDecl) elemPSVI.getElementDeclaration().getTypeDefinition();
                    XSObjectList facets = st.getFacets();

                    for (int j = 0; j < facets.getLength(); j++) {
                        XSFacet fa = (XSFacet) facets.item(j);

                        // facet kind 4 is the maximum length facet
                        if (fa.getFacetKind() == XSSimpleTypeDefinition.FACET_MAXLENGTH) {
                            //get the lexical facet value from the facet and parse it into an integer
                            int len = Integer.parseInt(fa.getLexicalFacetValue());

                            // Only a maxLength of 255 or less selects SMALL_TEXT: maxLength 100
                            // returns SMALL_TEXT, while 1000 keeps looping and ends at LONG_TEXT.
                            if (len <= 255) return StorageType.SMALL_TEXT;
                        }
                    }
                } catch (Exception e) {
                    //length information not available, use the unbounded type
                }

                // Reached when there is no maxLength facet, its value exceeds 255, or reading or
                // parsing it threw, such as a non-numeric lexical value.
                return StorageType.LONG_TEXT;
            case XSConstants.BOOLEAN_DT:
                return StorageType.BOOL;
            case XSConstants.DECIMAL_DT:
                // Element decimals share FLOAT with float and double, unlike the attribute table.
                return StorageType.FLOAT;
            case XSConstants.FLOAT_DT:
            case XSConstants.DOUBLE_DT:
                return StorageType.FLOAT;
            case XSConstants.DURATION_DT:
                return StorageType.INTEGER;
            case XSConstants.DATETIME_DT:
                return StorageType.DATE;
            case XSConstants.TIME_DT:
                return StorageType.TIME;
            case XSConstants.DATE_DT:
                return StorageType.DATE;
            case XSConstants.GYEARMONTH_DT:
                return StorageType.DATE;
            case XSConstants.GYEAR_DT:
                return StorageType.INTEGER;
            case XSConstants.GMONTHDAY_DT:
                return StorageType.DATE;
            case XSConstants.GDAY_DT:
                return StorageType.INTEGER;
            case XSConstants.GMONTH_DT:
                return StorageType.INTEGER;
            case XSConstants.HEXBINARY_DT:
                return StorageType.INTEGER;
            case XSConstants.BASE64BINARY_DT:
                // base64Binary element content gets LONG_TEXT, where attributes get SMALL_TEXT.
                return StorageType.LONG_TEXT;
            case XSConstants.ANYURI_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.QNAME_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.NOTATION_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.NORMALIZEDSTRING_DT:
            case XSConstants.TOKEN_DT:
            case XSConstants.LANGUAGE_DT:
            case XSConstants.NMTOKEN_DT:
            case XSConstants.NAME_DT:
            case XSConstants.NCNAME_DT:
            case XSConstants.ID_DT:
            case XSConstants.IDREF_DT:
            case XSConstants.ENTITY_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.INTEGER_DT:
            case XSConstants.NONPOSITIVEINTEGER_DT:
            case XSConstants.NEGATIVEINTEGER_DT:
            case XSConstants.LONG_DT:
            case XSConstants.INT_DT:
            case XSConstants.SHORT_DT:
            case XSConstants.BYTE_DT:
            case XSConstants.NONNEGATIVEINTEGER_DT:
            case XSConstants.UNSIGNEDLONG_DT:
            case XSConstants.UNSIGNEDINT_DT:
            case XSConstants.UNSIGNEDSHORT_DT:
            case XSConstants.UNSIGNEDBYTE_DT:
            case XSConstants.POSITIVEINTEGER_DT:
            case XSConstants.LISTOFUNION_DT:
                return StorageType.INTEGER;
            case XSConstants.LIST_DT:
                return StorageType.SMALL_TEXT;
            case XSConstants.UNAVAILABLE_DT:
                // Unavailable types get LONG_TEXT, the same as unbounded string content.
                return StorageType.LONG_TEXT;
            default:
                return StorageType.SMALL_TEXT;
        }
    }
}
