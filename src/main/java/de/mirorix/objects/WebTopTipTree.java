package de.mirorix.objects;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Web form of the top-tip tree. The API lists the top tips as tags ({"tag": [{"id", "name",
 * "data": [{"id"}]}]}); each tag becomes a category of the tree, already while reading, so the
 * tree is stored in the plain form. A response in the plain tree form ({"category": [...]}) is used
 * as it is.
 */
@JsonAdapter(WebTopTipTree.ConvertingAdapter.class)
public class WebTopTipTree extends CatTree {
	private ArrayList<Tag> tag;

	public WebTopTipTree() {
	}

	@Override
	public List<Category> getCategory() {
		List<Category> categories = super.getCategory();
		if ((categories == null || categories.isEmpty()) && tag != null) {
			ArrayList<Category> converted = new ArrayList<Category>();
			for (Tag t : tag) {
				if (t != null && t.id != null) {
					converted.add(new Category(t.id, t.name != null ? t.name : t.id, t.id));
				}
			}
			setCategory(converted);
			categories = converted;
		}
		return categories;
	}

	/**
	 * One top-tip tag with the ids of its objects.
	 */
	private static class Tag {
		private String id;
		private String name;
		private ArrayList<Id> data;
	}

	/**
	 * Reads the tree with Gson's own adapter and converts the tags into categories right away.
	 */
	public static class ConvertingAdapter implements TypeAdapterFactory {
		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!WebTopTipTree.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					if (value != null) {
						((WebTopTipTree) value).getCategory();
					}
					delegate.write(out, value);
				}

				@Override
				public T read(JsonReader in) throws IOException {
					T tree = delegate.read(in);
					if (tree != null) {
						((WebTopTipTree) tree).getCategory();
					}
					return tree;
				}
			};
		}
	}
}
