/*
 * Edits a set of named values kept in parallel arrays: names, types and tags give each position
 * its label, kind and lookup key, and datas holds its current value. With one entry, show() opens
 * that entry's editor at once; with several, it lists one card per entry, and tapping a card
 * closes the list and opens a yes/no choice or a text or number field. The listener is told first
 * and may throw to reject the value. The value is stored only after the listener returns, and the
 * list then reopens with fresh values if backToMainDialog is set.
 */
package plus.mcpe.mcpe_plus.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import plus.mcpe.mcpe_plus.R;

public class PropertyEditDialog extends AlertDialog.Builder implements View.OnClickListener
{
	public static final int DATA_TYPE_INT = 0;
	public static final int DATA_TYPE_BOOL = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_ARRAY = 3;
	public static final int DATA_TYPE_OBJECT = 4;
	TextInputLayout input;
	/**
	 * Extra objects kept by number for callers, separate from the tags array.
	 */
	Map<Integer,Object> tag = new HashMap<>();
	String[] tags;
	String[] names;
	Object[] datas;
	PropertyEditedListener listener;
	int[] types;
	AlertDialog mainDialog;
	AlertDialog subDialog;
	boolean backToMainDialog = true;
	Activity ac;
	public PropertyEditDialog(Activity ac, String[] names, int[] types, String[] tags)
	{
		super(ac);
		this.ac = ac;
		this.tags = tags;
		this.names = names;
		this.types = types;
		// Values start as null, which shows as a blank value line and an empty field.
		datas = new Object[names.length];
	}
	public PropertyEditDialog setBackToMainDialog(boolean backToMainDialog){
		this.backToMainDialog = backToMainDialog;
		return this;
	}
	@Override
	public AlertDialog show()
	{
		// The empty dialog is created but never shown.
		if(names.length == 0)
			return new AlertDialog.Builder(ac).create();
		else if(names.length == 1){
			switch(types[0]){
				case DATA_TYPE_INT:
					editDialog(0,InputType.TYPE_CLASS_NUMBER);
					break;
				case DATA_TYPE_BOOL:
					boolDialog(0);
					break;
				case DATA_TYPE_STRING:
					editDialog(0,InputType.TYPE_CLASS_TEXT);
					break;
				case DATA_TYPE_ARRAY:
					editDialog(0,InputType.TYPE_CLASS_TEXT);
					break;
				case DATA_TYPE_OBJECT:
					break;
			}
			// For DATA_TYPE_OBJECT no editor opens, so this returns the last editor built, or null
			// on the first call.
			return subDialog;
		}else{
			ScrollView scroll = new ScrollView(ac);
			LinearLayout layout = new LinearLayout(ac);
			scroll.addView(layout);
			layout.setOrientation(LinearLayout.VERTICAL);
			for(int i=0;i<names.length;i++){
				layout.addView(getview(i,layout));}
			// Each call rebuilds the cards from datas, so values edited since the last showing
			// appear.
			setView(scroll);
			AlertDialog d = super.show();
			mainDialog = d;
			return d;
		}
	}
	public void showSub(int pos){
		switch(types[pos]){
			case DATA_TYPE_INT:
				editDialog(pos,InputType.TYPE_CLASS_NUMBER);
				break;
			case DATA_TYPE_BOOL:
				boolDialog(pos);
				break;
			case DATA_TYPE_STRING:
				editDialog(pos,InputType.TYPE_CLASS_TEXT);
				break;
			case DATA_TYPE_ARRAY:
				editDialog(pos,InputType.TYPE_CLASS_TEXT);
				break;
			case DATA_TYPE_OBJECT:
				break;
		}
	}
	public PropertyEditDialog setListener(PropertyEditedListener listener)
	{
		this.listener = listener;
		return this;
	}
	/**
	 * Every position whose tag equals the given one takes the value; tag must not be null and tags
	 * must be at least as long as names.
	 */
	public PropertyEditDialog setSavedData(String tag, Object data)
	{
		for(int i=0;i<datas.length;i++){
			if(tag.equals(tags[i]))
				datas[i] = data;
		}
		return this;
	}
	public PropertyEditDialog setSavedData(Object[] data)
	{
		// data must be at least as long as names. Null entries keep the existing value.
		for(int i=0;i<datas.length;i++){
			if(data[i] != null)
				datas[i] = data[i];
		}
		return this;
	}
	public PropertyEditDialog setTag(int tag,Object o){
		this.tag.put(new Integer(tag),o);
		return this;
	}
	public Object getTag(int tag){
		return this.tag.get(tag);
	}
	private void boolDialog(final int position)
	{
		// Item 0 is yes and item 1 is no; no is selected unless the stored value is true.
		int checkedItem = 1;
		if(datas[position] != null && (boolean)(datas[position])) {
			checkedItem = 0;
		}
		subDialog = new AlertDialog.Builder(ac)
			.setTitle(names[position])
			.setSingleChoiceItems(new String[]{ac.getString(R.string.yes), ac.getString(R.string.no)}, checkedItem, new AlertDialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface p1, int p2)
				{
					try
					{
						// If the listener throws, the exception is dropped: datas keeps its old
						// value and the choice list stays open.
						listener.onPropertyEdited(PropertyEditDialog.this,position, p2 == 0);
						datas[position] = (p2 == 0);
						if(names.length>1&&backToMainDialog)show();
						p1.dismiss();
					}
					catch (Exception e)
					{}
				}
			}).show();
	}
	private void editDialog(final int position,int inputType){
		LinearLayout layout = (LinearLayout)ac.getLayoutInflater().inflate(R.layout.view_edittext_dialog, null);
		// The shared input field points at the newest editor, which the confirm handler reads.
		input = (TextInputLayout) layout.findViewById(R.id.input);
		EditText edit = input.getEditText();
		if(datas[position] != null)
			edit.setText(datas[position] + "");
		input.setHint(names[position]);
		edit.setInputType(inputType);
		subDialog = new AlertDialog.Builder(ac)
			.setView(layout).show();
		layout.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1)
				{
					try
					{
						EditText editt = input.getEditText();
						Object value;
						// The parse follows the field's input type: a number field becomes an
						// Integer, so "12a" or an empty field throws and its message is shown on
						// the field, as is any message thrown by the listener.
						switch(editt.getInputType()){
							case InputType.TYPE_CLASS_NUMBER:
								value = new Integer(editt.getText().toString());
								break;
							default :
								value = editt.getText().toString();
						}
						listener.onPropertyEdited(PropertyEditDialog.this, position, value);
						datas[position] = value;
						subDialog.dismiss();
						// Unlike the yes/no path, the editor closes before the list reopens.
						if(names.length>1&&backToMainDialog)show();
					} catch (Exception e)
					{
						input.setError(e.getMessage());
					}
				}
			});
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1)
				{
					subDialog.dismiss();
					if(names.length>1&&backToMainDialog)show();
				}
			});
    }
	public PropertyEditDialog setProperties(PropertyItemModel items)
	{
		return this;
	}
	private View getview(int position, ViewGroup parent)
	{
		CardView cardview=(CardView)ac.getLayoutInflater().inflate(R.layout.view_pack_item, parent, false);
		((ImageView)cardview.findViewById(R.id.user_icon)).setImageResource(R.mipmap.modify);
		// A null or empty value hides the value line, leaving only the name.
		if (datas[position] != null)
		{
			if (!datas[position].equals(""))
			{
				((TextView)cardview.findViewById(R.id.type)).setText(datas[position] + "");
			}
			else 
			{cardview.findViewById(R.id.type).setVisibility(View.GONE);}
		}
		else 
		{cardview.findViewById(R.id.type).setVisibility(View.GONE);}
		((TextView)cardview.findViewById(R.id.name)).setText(names[position]);
		cardview.setOnClickListener(this);
		// onClick reads this tag to find which entry was tapped.
		cardview.setTag(position);
		return cardview;
	}

	@Override
	public void onClick(View p1)
	{
		int position = (int)p1.getTag();
		switch(types[position]){
			case DATA_TYPE_INT:
				editDialog(position,InputType.TYPE_CLASS_NUMBER);
				break;
			case DATA_TYPE_BOOL:
				boolDialog(position);
				break;
			case DATA_TYPE_STRING:
				editDialog(position,InputType.TYPE_CLASS_TEXT);
				break;
			case DATA_TYPE_ARRAY:
				editDialog(position,InputType.TYPE_CLASS_TEXT);
				break;
			case DATA_TYPE_OBJECT:
				break;
		}
		// mainDialog is set only when the list is shown, and that is the only path that gives a
		// card this listener.
		mainDialog.dismiss();
	}
	public static class PropertyItemModel{
		String[] names;
		int[] types;
		String[] tags;
		public PropertyItemModel(String[] names,int[] types,String[] tags){
			this.tags = tags;
			this.names = names;
			this.types = types;
		}
	}
	/**
	 * Throwing from onPropertyEdited rejects the value: a text or number editor shows the message,
	 * and the yes/no list ignores it.
	 */
	public static interface PropertyEditedListener
	{
		public void onPropertyEdited(PropertyEditDialog dialog , int position,Object value) throws Exception;
	}
	class MyAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return names.length;
		}

		@Override
		public Object getItem(int p1)
		{
			return null;
		}

		@Override
		public long getItemId(int p1)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View p2, ViewGroup p3)
		{
			CardView cardview=(CardView)ac.getLayoutInflater().inflate(R.layout.view_pack_item, p3, false);
			((ImageView)cardview.findViewById(R.id.user_icon)).setImageResource(R.mipmap.setting);
			if (datas[position] != null)
			{
				((TextView)cardview.findViewById(R.id.type)).setText(datas[position] + "");
			}
			((TextView)cardview.findViewById(R.id.name)).setText(names[position]);
			return cardview.getChildAt(0);
		}


	}

}
