/*
 * Turns a JSON object of constraint settings into a Constraints collection, using the provider's
 * definitions to decide which keys are read and which Constraint class each key instantiates. For
 * each definition whose name is a key of the JSON, a new constraint is created and given that
 * entry's operator, a converted value and its obligation list. JSON keys with no matching
 * definition are ignored. Any JSON error or instantiation failure aborts the whole build as a
 * ConstraintBuildException.
 */
package com.quadaza.mowbly.android.policy;

import com.quadaza.mowbly.policy.constraint.Array;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintBuildException;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinition;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitionsProvider;
import com.quadaza.mowbly.policy.constraint.Constraints;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConstraintsBuilder implements ConstraintsBuilder {
	
	@Override
	public Constraints build(ConstraintDefinitionsProvider provider, String constraintsJson) throws ConstraintBuildException {
		Constraints constraints = new Constraints();
		
		try {
			JSONObject json = new JSONObject(constraintsJson);
			
			// With no definitions the JSON is still parsed, so malformed input still fails, but an
			// empty Constraints is returned.
			ConstraintDefinitions definitions = provider.getDefinitions();
			if (definitions != null) {
				Enumeration<ConstraintDefinition> constraintDefinitions = definitions.values().elements();
				while (constraintDefinitions.hasMoreElements()) {
					ConstraintDefinition constraintDefinition = constraintDefinitions.nextElement();
					
					String name = constraintDefinition.getName();
					if (json.has(name)) {
						JSONObject jsonConstraint = json.getJSONObject(name);
						
						Constraint constraint = null;
						try {
							constraint = constraintDefinition.create();
						} catch (InstantiationException e) {
							throw new ConstraintBuildException(e);
						} catch (IllegalAccessException e) {
							throw new ConstraintBuildException(e);
						}

						String op = jsonConstraint.getString("operator");
						constraint.setOperator(op);
						
						// Normalises the raw value: Boolean stays Boolean, Integer and Long both
						// become Long (so 5 and 5L end up alike), String stays String, and a JSON
						// array is copied element by element into an Array. Any other type, such
						// as a fractional number, a nested object or JSON null, leaves the cloud
						// value null.
						Object value = jsonConstraint.get("value");
						Object cloudValue = null;
						if (value instanceof Boolean) {
							cloudValue = jsonConstraint.getBoolean("value");
						} else if (value instanceof Long) {
							cloudValue = ((Long) value).longValue();
						} else if (value instanceof Integer) {
							cloudValue = ((Integer) value).longValue();
						} else if (value instanceof String) {
							cloudValue = String.valueOf(value);
						} else if (value instanceof JSONArray) {
							JSONArray jsonArray = (JSONArray) value;
							int size = jsonArray.length();
							
							Array array = new Array();
							for (int i=0;i<size;i++) {
								array.add(jsonArray.get(i));
							}
							
							cloudValue = array;
						}
						
						constraint.setCloudValue(cloudValue);
						
						// "obligations" is required: a missing key, or an element that cannot be
						// read as a number, raises JSONException and fails the whole build rather
						// than skipping this constraint. For example, [1,3] gives {1, 3}.
						JSONArray obligationArray = jsonConstraint.getJSONArray("obligations");
						int size = obligationArray.length();
						int[] obligations = new int[size];
						for (int i=0;i<size;i++) {
							obligations[i] = obligationArray.getInt(i);
						}
						
						constraint.setObligations(obligations);
						
						constraints.add(constraint);
					}				
				}
			}
		} catch (JSONException e) {
			throw new ConstraintBuildException(e);
		}
		
		return constraints;
	}

}
