package com.ibm.maestro.appmodel.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The factory used to get metadata parser.
 */
public class MetadataParserFactory {
	
	public static final MetadataParserFactory instance = new MetadataParserFactory();
	
	
	private Map<String, AbstractMatadataParser> parserMap;
	
	/**
	 * Parsers are keyed by getMetadataType; a later registration with the same type replaces the
	 * earlier one.
	 */
	protected MetadataParserFactory() {
		parserMap = new HashMap<String, AbstractMatadataParser>();
		
		registerParser(new ComponentMetadataParser());
		registerParser(new LinkMetadataParser());
		registerParser(new PolicyMetadataParser());
	}
	
	private void registerParser(AbstractMatadataParser parser) {
		parserMap.put(parser.getMetadataType(), parser);
	}
	
	/**
	 * Get the metadata parser for the input metadata.
	 * 
	 * @param metadata The metadata to be parsed.
	 * @return The metadata parser.
	 */
	public AbstractMatadataParser getParser(Map<String, Object> metadata) {
		AbstractMatadataParser parser = null;
		Object type = metadata.get(Constants.METADATA_TYPE);
		// Looked up by the raw type value, so a missing, unknown or non-string type gives null.
		parser = parserMap.get(type);
		
		return parser;
	}
	
	public Set<String> getCategories()
	{
		// The key set is a view of the registry map, not a copy.
		return this.parserMap.keySet();
	}
}
