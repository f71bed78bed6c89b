package execute;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.XSFacet;
import org.apache.xerces.xs.XSObjectList;

public class PSVITypesToDBTypes {

    public static int toDBTypeForAttributes(int psviType) {

        short i = 1;

        switch (psviType) {
            case 1:
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 0;
            case 5:
            case 6:
                return 1;
            case 7:
                return 0;
            case 8:
                return 2;
            case 9:
                return 6;
            case 10:
                return 2;
            case 11:
                return 2;
            case 12:
                return 0;
            case 13:
                return 2;
            case 14:
                return 0;
            case 15:
                return 0;
            case 16:
                return 0;
            case 17:
                return 3;
            case 18:
                return 3;
            case 19:
                return 3;
            case 20:
                return 3;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                return 3;
            case 30:
                return 1;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                return 0;
            case 44:
                return 3;
            case 45:
                return 3;
            default:
                return 3;
        }
    }

    public static int toDBTypeForElements(int psviType, ElementPSVI elemPSVI) {

        short i = 1;

        switch (psviType) {
            case 1:
            case 2:
                XSSimpleTypeDecl st = null;

                try {
                    st = (XSSimpleTypeDecl) elemPSVI.getElementDeclaration().getTypeDefinition();
                    XSObjectList facets = st.getFacets();

                    for (int j = 0; j < facets.getLength(); j++) {
                        XSFacet fa = (XSFacet) facets.item(j);

                        // facet kind 4 is the maximum length facet
                        if (fa.getFacetKind() == 4) {
                            //get the lexical facet value from the facet and parse it into an integer
                            int len = Integer.parseInt(fa.getLexicalFacetValue().toString());

                            if (len <= 255) return 3;
                        }
                    }
                } catch (Exception e) {
                    //length information not available, use the unbounded type
                }

                return 4;
            case 3:
                return 5;
            case 4:
                return 1;
            case 5:
            case 6:
                return 1;
            case 7:
                return 0;
            case 8:
                return 2;
            case 9:
                return 6;
            case 10:
                return 2;
            case 11:
                return 2;
            case 12:
                return 0;
            case 13:
                return 2;
            case 14:
                return 0;
            case 15:
                return 0;
            case 16:
                return 0;
            case 17:
                return 4;
            case 18:
                return 3;
            case 19:
                return 3;
            case 20:
                return 3;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                return 3;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                return 0;
            case 44:
                return 3;
            case 45:
                return 4;
            default:
                return 3;
        }
    }
}
