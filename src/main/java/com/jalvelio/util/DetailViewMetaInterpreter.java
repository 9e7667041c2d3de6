/*
 * Dispatches entity metadata to the interpreter registered for the metadata's type string,
 * producing the text component factory for a detail view. An interpreter must be registered for a
 * type before metadata of that type is interpreted.
 */
package com.jalvelio.util;

import static com.jalvelio.agentframework.util.Shortcuts.$newHashMap;

import com.jalvelio.util.entitymeta.EntityMetadata;
import com.jalvelio.util.entitymeta.EntityMetadataInterpreter;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.gui.xuml.TextComponentFactoryI;

import java.util.Map;

public class DetailViewMetaInterpreter implements EntityMetadataInterpreter<TextComponentFactoryI> {

	private Map<String, EntityMetadataInterpreter<TextComponentFactoryI>> registeredInterpreters = $newHashMap();

	@SuppressWarnings("unchecked")
	public TextComponentFactoryI interpretMetadata(EntityMetadata metaData) {
		try {
			EntityMetadataInterpreter<TextComponentFactoryI> interpreter = registeredInterpreters.get(metaData.getType());
			if (interpreter == null) {
				throw new RuntimeException("No metadata interpreter found for type " + metaData.getType());
			}
			return interpreter.interpretMetadata(metaData);
		} catch (Exception e) {
			throw new RuntimeException("Error creating detail view");
		}
	}

	public void registerInterpreter(String metadataType,
			EntityMetadataInterpreter<TextComponentFactoryI> interpreter) {
		if (interpreter == null) {
			throw new ArgumentNullException("interpreter");
		}
		// Registering a type again replaces its earlier interpreter.
		registeredInterpreters.put(metadataType, interpreter);
	}

}
