/*
 * Rebuilds an effect from its JSON by fetching the EffectDefinition that GlfxManager returns for
 * the saved "category" and "name", then writing saved parameter values back into it. Values are
 * applied only to effects whose description is "Fx" or whose resource name is "ColorAdj"; other
 * effects come back with whatever values GlfxManager gave them. Each saved parameter is matched by
 * name, its value is decoded according to the parameter's type, and its "isLink" flag sets the
 * persistent setting. The JSON layout is the one EffectSerializer writes.
 */
package com.pribelio.videoslideshow.musicvideomaker.project.adapter;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.BooleanParam;
import com.torletro.cesar.param.ColorParam;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.PositionParam;
import com.torletro.cesar.param.SelectionParam;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class EffectDeserializer implements JsonDeserializer {
	private static final String TAG = EffectDeserializer.class.getSimpleName();
	
	@Override
	public Object deserialize(JsonElement json_effect, Type typeOfT, JsonDeserializationContext context) {
		final JsonObject json_obj = json_effect.getAsJsonObject();
		// The serializer stores the description under "category" and the resource name under
		// "name", so both keys have to be present for this lookup to work.
		final String category = json_obj.get("category").getAsString();
		final String glfxName = json_obj.get("name").getAsString();
		
		final EffectDefinition ret = GlfxManager.getEffect(category, glfxName);
		
		if ("Fx".equals(ret.description) || "ColorAdj".equals(ret.resourceName)) {
			final JsonElement json_params = json_obj.get("params");
			if (json_params != null) {
				final JsonArray arr_params = json_params.getAsJsonArray();
				if (arr_params != null && arr_params.size() > 0) {
					for (JsonElement param : arr_params) {
						JsonObject obj_param = (JsonObject) param;
						
						String key = obj_param.get("name").getAsString();
						JsonElement value = obj_param.get("value");
						Param lock = ret.getParam(key);
						
						// Types without a case leave the parameter's value untouched, but "isLink"
						// is still applied below.
						switch(lock.getType()) {
						default: {
							break;
						}
						case INT: {
							IntParam intParam = (IntParam)lock;
							intParam.current[0] = value.getAsInt();
							break;
						}
						
						case BOOLEAN: {
							BooleanParam booleanParam = (BooleanParam)lock;
							booleanParam.value2[0] = value.getAsBoolean();
							break;
						}
						
						case SELECTION: {
							SelectionParam selectionParam = (SelectionParam)lock;
							boolean found = false;
							// The saved string is looked up in the option list and its index is
							// selected, so options {"A","B"} with a saved "B" select index 1; a
							// string not in the list leaves the current selection unchanged.
							String currentValue = value.getAsString();
							for (int k=0; k < selectionParam.options.length && !found; ++k) {
								if (selectionParam.options[k].equals(currentValue)) {
									selectionParam.setIndex(k);
									found = true;
								}
							}
							break;
						}
						
						case FLOAT: {
							FloatParam floatParam = (FloatParam)lock;
							floatParam.current[0] = value.getAsFloat();
							break;
						}
						
						case COLOR: {
							ColorParam colorParam = (ColorParam)lock;
							// Colour channels are read as ints from an object with the keys r, g,
							// b and a.
							JsonObject jobj_color = value.getAsJsonObject();
							colorParam.red[0] = jobj_color.get("r").getAsInt();
							colorParam.green[0] = jobj_color.get("g").getAsInt();
							colorParam.blue[0] = jobj_color.get("b").getAsInt();
							colorParam.alpha[0] = jobj_color.get("a").getAsInt();
							break;
						}
						
						case POSITION: {
							PositionParam positionParam = (PositionParam)lock;
							JsonObject jobj_position = value.getAsJsonObject();
							positionParam.x[0] = jobj_position.get("x").getAsFloat();
							positionParam.y[0] = jobj_position.get("y").getAsFloat();
							break;
						}
						}
						
						JsonElement locked = obj_param.get("isLink");
						if(locked != null) {
							lock.setPersistent(locked.getAsBoolean());
						}
					}
				}
			}
		}
		
		return ret;
	}

}
