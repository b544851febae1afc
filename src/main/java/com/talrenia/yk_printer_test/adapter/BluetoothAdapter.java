/*
 * Feeds an expandable list from a BluetoothBean: group names come from its string array, children
 * from a map keyed by group index to lists of BluetoothInfo. The bean is read on every call, so
 * its current contents show whenever the list redraws. Rows are recycled through holder objects
 * kept in each view's tag. Only group 0 rows show the selection icon, which reflects connected
 * state; the device icon follows the major device class.
 */
package com.talrenia.yk_printer_test.adapter;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrenia.yk_printer_test.R;
import com.talrenia.yk_printer_test.model.BluetoothBean;
import com.talrenia.yk_printer_test.model.BluetoothInfo;

import java.util.LinkedList;
import java.util.Map;

public class BluetoothAdapter extends BaseExpandableListAdapter {
	private BluetoothBean mBluetoothBean;
	private Context mContext;
	public BluetoothAdapter( Context context,BluetoothBean bluetoothBean ) {
		mBluetoothBean=bluetoothBean;
		mContext=context;
	}
	@Override
	public int getGroupCount() {
		String[] group = mBluetoothBean.getGroup();
		// A null group array counts as no groups.
		return group!=null?group.length:0;
	}

	@Override
	public int getChildrenCount( int groupPosition ) {
		  Map<Integer,LinkedList<BluetoothInfo>> Child=mBluetoothBean.getChild();
	      if(Child!=null){
	    	// A group index missing from the map counts as zero children.
	    	LinkedList<BluetoothInfo> bluetoothInfos = Child.get(groupPosition);
	    	return bluetoothInfos!=null?bluetoothInfos.size():0;
	      }
		return 0;
	}

	@Override
	public Object getGroup( int groupPosition ) {
		String[] group = mBluetoothBean.getGroup();
		return group!=null?group[groupPosition]:"";
	}

	@Override
	public Object getChild( int groupPosition, int childPosition ) {
		LinkedList<BluetoothInfo> linkedList = mBluetoothBean.getChild().get(groupPosition);
		return linkedList!=null?linkedList.get( childPosition ):"";
	}

	@Override
	public long getGroupId( int groupPosition ) {
		return 0;
	}

	@Override
	public long getChildId( int groupPosition, int childPosition ) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent ) {
		GroupViewHolder vh=null;
		if(convertView==null){
			convertView=LayoutInflater.from( mContext ).inflate( R.layout.bluetooth_adapter_group, null );
			vh=new GroupViewHolder();
			vh.groupName=(TextView) convertView.findViewById( R.id.tv_group_name );
			convertView.setTag( vh );
		}else{
			// Recycled views carry the holder set when they were first inflated here.
			vh=(GroupViewHolder) convertView.getTag();
		}
		String[] group = mBluetoothBean.getGroup();
		vh.groupName.setText( group[groupPosition] );
		return convertView;
	}
	
	static class GroupViewHolder{
		public TextView groupName;
	}

	@Override
	public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent ) {
		ChildViewHolder vh=null;
		if(convertView==null){
			convertView=LayoutInflater.from( mContext ).inflate( R.layout.bluetooth_adapter_child_item, null );
			vh=new ChildViewHolder();
			vh.childName=(TextView) convertView.findViewById( R.id.tv_bluetooth_name );
			vh.ivSelect=(ImageView) convertView.findViewById( R.id.iv_select );
			vh.ivIcod=(ImageView) convertView.findViewById( R.id.iv_icod );
			vh.tvAddress=(TextView) convertView.findViewById( R.id.tv_bluetooth_address );
			convertView.setTag( vh );
		}else{
			vh=(ChildViewHolder) convertView.getTag();
		}
		// Visibility is set on every bind because a recycled row may come from another group.
		if(groupPosition==0){
			vh.ivSelect.setVisibility( View.VISIBLE );
		}else{
			vh.ivSelect.setVisibility( View.GONE );
		}
		LinkedList<BluetoothInfo> linkedList = mBluetoothBean.getChild().get(groupPosition);
		if(linkedList.size()>0){
			BluetoothInfo bluetoothInfo = linkedList.get( childPosition );
			if(bluetoothInfo!=null){
				vh.childName.setText(bluetoothInfo.getName()+" ");
				vh.tvAddress.setText(bluetoothInfo.getAddress());
				vh.ivSelect.setImageResource(bluetoothInfo.isConnected()? R.drawable.selected:R.drawable.no_select);
				// Major classes not matched below fall back to the generic icon.
				if(bluetoothInfo.getType()==BluetoothClass.Device.Major.COMPUTER){
					vh.ivIcod.setImageResource( R.drawable.bluetooth_computer );
				}else if(bluetoothInfo.getType()==BluetoothClass.Device.Major.AUDIO_VIDEO){
					vh.ivIcod.setImageResource( R.drawable.bluetooth_video );
				}else if(bluetoothInfo.getType()==BluetoothClass.Device.Major.MISC){
					vh.ivIcod.setImageResource( R.drawable.bluetooth_misc );
				}else if(bluetoothInfo.getType()==BluetoothClass.Device.Major.PHONE){
					vh.ivIcod.setImageResource( R.drawable.bluetooth_phone );
				}else if(bluetoothInfo.getType()==BluetoothClass.Device.Major.WEARABLE){
					vh.ivIcod.setImageResource( R.drawable.bluetooth_wearable );
				}else{
					vh.ivIcod.setImageResource( R.drawable.bluetooth_icod );
				}
			}
		}
		return convertView;
	}
	static class ChildViewHolder{
		public TextView childName;
		public ImageView ivSelect;
		public ImageView ivIcod;
		public TextView tvAddress;
	}

	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition ) {
		// Children are selectable so child clicks reach the list's listener.
		return true;
	}
	
	

}
