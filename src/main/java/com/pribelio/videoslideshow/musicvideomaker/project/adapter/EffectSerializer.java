/*
 * Converts an EffectDefinition into the JSON object that EffectDeserializer reads: the resource
 * name under "name", the description under "category", and an optional "params" array. Only
 * parameters that report isLocked are written. Each one becomes an object holding its name, a
 * value shaped by its type, and its persistent flag under "isLink". An effect with no locked
 * parameters, or with none of a handled type, gets no "params" key at all.
 */
package com.pribelio.videoslideshow.musicvideomaker.project.adapter;

import com.torletro.cesar.param.BooleanParam;
import com.torletro.cesar.param.ColorParam;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.PositionParam;
import com.torletro.cesar.param.SelectionParam;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class EffectSerializer implements JsonSerializer {
	private static final String TAG = EffectSerializer.class.getSimpleName();

	@Override
	public JsonElement serialize(Object obj, Type typeOfSrc, JsonSerializationContext context) {
		final EffectDefinition effect = (EffectDefinition) obj;
		final JsonObject json_effect = new JsonObject();
        
        json_effect.addProperty("name", effect.resourceName);
        json_effect.addProperty("category", effect.description);
		
        // Locked parameters are collected first, so an effect without any skips building the
        // array.
        ArrayList<Param> locked = new ArrayList<Param>();
        
        Collection<Param> params = effect.params.values();
        for(Param param : params) {
        	if(param.isLocked()) {
        		locked.add(param);
        	}
        }
        
        if(locked.isEmpty() == false) {
	        JsonArray arr_params = new JsonArray();
	        for(Param param : locked) {
				JsonElement value = null;
				
				// value stays null for types without a case, and such parameters are dropped below
				// instead of being written with an empty value.
				switch(param.getType()) {
				default: {
					break;
				}
				
				case INT: {
					final IntParam intParam = (IntParam)param;
					value = new JsonPrimitive(intParam.current[0]);
					break;
				}
				
				case BOOLEAN: {
					final BooleanParam booleanParam = (BooleanParam)param;
					value = new JsonPrimitive(booleanParam.value2[0]);
					break;
				}
				
				case SELECTION: {
					final SelectionParam selectionParam = (SelectionParam)param;
					// A selection is saved as its option string, not its index, and the
					// deserializer looks that string up in the option list again.
					value = new JsonPrimitive(selectionParam.getSelectedValue());
					break;
				}
				
				case FLOAT: {
					final FloatParam floatParam = (FloatParam)param;
					value = new JsonPrimitive(floatParam.current[0]);
					break;
				}
				
				case COLOR: {
					final ColorParam colorParam = (ColorParam)param;
					// As with INT and FLOAT, only element 0 of each component array is written,
					// and the deserializer restores that same element.
					JsonObject jobj_color = new JsonObject();
					jobj_color.add("r", new JsonPrimitive(colorParam.red[0]));
					jobj_color.add("g", new JsonPrimitive(colorParam.green[0]));
					jobj_color.add("b", new JsonPrimitive(colorParam.blue[0]));
					jobj_color.add("a", new JsonPrimitive(colorParam.alpha[0]));
					value = jobj_color;
					break;
				}
				
				case POSITION: {
					final PositionParam positionParam = (PositionParam)param;
					JsonObject jobj_position = new JsonObject();
					jobj_position.add("x", new JsonPrimitive(positionParam.x[0]));
					jobj_position.add("y", new JsonPrimitive(positionParam.y[0]));
					value = jobj_position;
					break;
				}
				}
				
				if (value != null) {
					JsonObject jobj_param = new JsonObject();
					jobj_param.addProperty("name", param.getName());
					jobj_param.add("value", value);
					jobj_param.addProperty("isLink", param.isPersistent());
					arr_params.add(jobj_param);
				}
	        }

	        // An array left empty because every locked parameter had an unhandled type is omitted.
	        if (arr_params.size() > 0) {
	        	json_effect.add("params", arr_params);
	        }
        }
        
		return json_effect;
	}
}
