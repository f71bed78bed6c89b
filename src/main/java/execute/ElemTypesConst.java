/*
 * Integer codes for XML node kinds. Step writes them into NODE_TYPE conditions of the generated
 * SQL.
 */
package execute;

/**
 * Defines some constant for node types.
 */
public interface ElemTypesConst {
    public static final int ELEMENT = 1;
    public static final int TEXT = 2;
    public static final int ATTRIBUTE = 3;
    public static final int CDATA_SECTION = 4;
        public static final int PROCESSING_INSTRUCTION = 5;
        public static final int NODE_COMMENT = 6;
        public static final int NODE_DOCUMENT = 7;
        public static final int NODE_DOCUMENT_TYPE = 8;
        public static final int NODE_XMLDECL = 9;
        public static final int NODE_DOCUMENT_ROOT = 9;
};
