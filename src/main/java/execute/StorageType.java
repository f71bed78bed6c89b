package execute;

public interface StorageType {
	
	final static int INTEGER = 0;
    final static int FLOAT = 1;
    final static int DATE = 2;
    final static int SMALL_TEXT = 3;
	
    /**
     * The long text attribute are the one we will put on the full text
     * index.
     * Attention: only MyISAM tables support fulltext indexing!!
     */
    final static int LONG_TEXT = 4;
    final static int BOOL = 5;
    final static int TIME = 6;
    final static int NO_VALUE = 7;
    
    public final static int[] STORAGE_TYPES = initStorageTypes(); 
    
    public static final String[] STORAGE_PREFIX = {"f","f","d","st","lt","b","t","nv"};
    
    
	/**
	 * Initialize an array that will react like an hash map (at least to our point of view).
	 * @return the initialized array representing the map
	 */
	static int[] initStorageTypes() {
		
		int[] types = new int[8];
		types[FLOAT]=FLOAT;
		types[DATE]=DATE;
		types[SMALL_TEXT]=SMALL_TEXT;
		types[LONG_TEXT]=LONG_TEXT;
		types[BOOL]=BOOL;
		types[TIME]=TIME;
		types[NO_VALUE]=NO_VALUE;
		return types;
	}
   
	
}
