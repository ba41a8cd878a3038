/*
 * Layers a local SimpleHash over an optional parent hash model. get looks in the local hash first
 * and falls back to the parent, so local entries shadow parent ones. put and getModel touch only
 * the local layer.
 */
package cz.drabevex.libs.freemarker;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * Template hash model that wraps parent hash model with simple hash model
 */
public class CompositeTemplateModel implements TemplateHashModel {

	private SimpleHash model = new SimpleHash();
	private final TemplateHashModel parent;

	public CompositeTemplateModel(TemplateHashModel parent) {
		this.parent = parent;
	}

	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		TemplateModel ret = model.get(key);
		if (ret == null && parent != null) {
			ret = parent.get(key);
		}
		return ret;
	}

	public void put(String key, Object value) {
		model.put(key, value);
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		// Counts as empty only when both layers are empty; a null parent counts as empty.
		return model.isEmpty() && (parent == null || parent.isEmpty());
	}

	public SimpleHash getModel() {
		return model;
	}
}
