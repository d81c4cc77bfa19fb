/*
 * Shows every image path found by ImageScannerUtil in a grid, lets the user tick up to five, and
 * returns the ticked paths. init starts the scan, and its callback builds a PhotoAdapter over
 * allPhotoPath with a listener that writes the count onto btnOk. Tapping a cell toggles its
 * layoutSelector overlay and adds or removes its path in the adapter's selectPath. On OK, those
 * paths go into the result Intent under "path" with result code 2000. Thumbnails come from
 * NativeImageLoader at the measured cell size and are matched back to cells by a path tag.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.minedor.susugo.R;
import com.minedor.susugo.utils.ImageScannerUtil;
import com.minedor.susugo.utils.NativeImageLoader;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.view.SelectPhotoImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPhotoActivity extends BaseActivity { 
       

        GridView gridView = null; 
        Button btnOk = null; 
        /**
         * Null until the scan callback runs; the OK handler treats null as an empty selection.
         */
        PhotoAdapter adapter = null;
       
        @Override 
        protected void onCreate(Bundle savedInstanceState) { 
                setContentView(R.layout.fragment_select_photo); 
                findViews(); 
              init(); 
               super.onCreate(savedInstanceState); 
       } 


       private void findViews() { 

              gridView = (GridView)findViewById(R.id.gridViewPhoto); 
              btnOk = (Button)findViewById(R.id.btnOk); 

       } 

       private void init() { 
               // Results arrive only through the callback, and only then does the grid get an
               // adapter.
               ImageScannerUtil imageScannerutil = new ImageScannerUtil(this); 
               imageScannerutil.getImages(new ImageScannerUtil.ScanCallback() { 

                                             @Override 
                                             public void onScanDone(Map<String, List<String>> mGroupMap, 
                                                                            List<String> allPhotoPath) { 
                                                    // Passes a limit of 5, and each change in the
                                                    // selection writes the current count into the
                                                    // select_photo_count format on btnOk.
                                                    adapter = new PhotoAdapter(allPhotoPath, 
                                                                                 new OnImageSelect() { 

                                                                                       @Override 
                                                                                       public void onSelect(int count) { 
                                                                                              // 更新按钮上的已选数量 
                                                                                              btnOk.setText(String.format(getString(R.string.select_photo_count),count)); 
                                                                                       } 

                                                                                         
                                                                                }, 5); 
                                                   gridView.setAdapter(adapter); 
                                             } 
                       }); 

                       //初始化按钮状态 
                       btnOk.setText(String.format(getString(R.string.select_photo_count),0)); 

                       // Before any scan result arrives, the label already shows a count of 0
                       // through the same format string.
                       btnOk.setOnClickListener(new View.OnClickListener() { 

                                                               @SuppressWarnings("unchecked") 
                                                               @Override 
                                                               public void onClick(View v) { 
                                                                   // The cast is unchecked because getSelectPath
                                                                   // returns List, and the adapter creates that list as
                                                                   // an ArrayList; before the scan finishes, an empty
                                                                   // list is returned.
                                                                   ArrayList<String> selectPath = adapter == null ? new ArrayList<String>() : (ArrayList<String>) adapter.getSelectPath(); 
                                                                  Intent intent = new Intent(); 
                                                                  intent.putStringArrayListExtra("path", selectPath); 
                                                                  //成功返回代码为  2000 
                                                                    setResult(2000, intent); 
                                                                    finish(); 
                                                            } 
                         }); 


       } 


       /**
        * Position i maps to allPhotoPath.get(i). The selection lives in selectPath in tap order,
        * and getView draws each overlay from it, so recycled cells show the right state.
        */
       public class PhotoAdapter extends BaseAdapter { 
               private List<String> allPhotoPath = null; 
               //用于动态更新所选图片的list 
              private List<String> selectPath = new ArrayList<String>(); 
              /**
               * Keyed by position; the constructor sets every index to false and each toggle
               * updates its entry.
               */
              private Map<Integer, Boolean> selectImage = new HashMap<Integer, Boolean>(); 
              private OnImageSelect onImageSelect = null; 
              private int maxSelect = 5; 
              private int curSelect = 0; 
              /**
               * The requested thumbnail size starts at 200x200 and is replaced by the cell width
               * once a cell is measured; all cells share it.
               */
              private final Point point = new Point(200, 200); 
              /**
               * These hold the cell being bound in the current getView call and are overwritten on
               * each call.
               */
              SelectPhotoImageView imgView = null; 
              View viewGridViewItem = null; 



               public PhotoAdapter(List<String> allPhotoPath, 
                            OnImageSelect onImageSelect, int maxSelect) { 
                      this.allPhotoPath = allPhotoPath; 
                      this.onImageSelect = onImageSelect; 
                      this.maxSelect = maxSelect; 
                      //初始 标志Map 
                      for (int i = 0; i < allPhotoPath.size(); i++) { 
                              // Every scanned position starts unselected.
                              selectImage.put(i, false); 
                      } 

               } 

               /**
                * Returns the live list, so later taps still change what the caller holds.
                */
               public List<String> getSelectPath() { 
                      return selectPath; 
               } 

               @Override 
               public int getCount() { 
                      return allPhotoPath.size(); 
               } 

               @Override 
               public Object getItem(int i) { 
                          // Returns the position itself, not the path.
                          return i; 
               } 

               @Override 
               public long getItemId(int i) { 
                      return i; 
              } 

              @Override 
              public View getView(int i, View view, ViewGroup viewGroup) { 
                      // New cells get a measure listener that makes them square; recycled cells
                      // keep theirs and are reset to the logo placeholder.
                      if (view == null) { 
                              viewGridViewItem = View.inflate(SelectPhotoActivity.this, R.layout.grid_item_select_photo, null); 
                              imgView = (SelectPhotoImageView)viewGridViewItem.findViewById(R.id.imgPhoto); 
                              final View itemView = viewGridViewItem; 
                                    //为了正方形，图片的宽高一致 
                               imgView.setOnMeasureListener(new SelectPhotoImageView.OnMeasureListener() { 

                                                                         @Override 
                                                                         public void onMeasureSize(int width, int height) { 
                                                                                // The width is used for both sides, so a cell
                                                                                // measured 240 wide turns point into 240x240, and
                                                                                // later thumbnail requests fit a square cell.
                                                                                point.set(width, width); 
                                                                                AbsListView.LayoutParams lParams = new 
                                                                                     AbsListView.LayoutParams(width, width); 
                                                                                itemView.setLayoutParams(lParams); 

                                                                         } 
                                                                   }); 

                      } 

                      else { 
                              viewGridViewItem = view; 
                              imgView = (SelectPhotoImageView)viewGridViewItem.findViewById(R.id.imgPhoto); 
                              imgView.setImageResource(R.drawable.logo); 
                      } 

                      // The position tag lets the click handler find this cell's path even after
                      // the view is recycled.
                      viewGridViewItem.setTag(i); 
                      // 设置gridviewItem 点击事件 
                      // 1.更新显示 
                      // 2.更新标志数组 
                      // 3.更新选中数组 
                      // 4.回调标题的实现 
                      viewGridViewItem.setOnClickListener(new View.OnClickListener() { 

                                                                             @Override 
                                                                              public void onClick(View view) { 
                                                                                     // The overlay's visibility is the toggle state:
                                                                                     // visible means selected.
                                                                                     View selectView = view.findViewById(R.id.layoutSelector); 
                                                                                     if (selectView.getVisibility() == View.VISIBLE) { 
                                                                                             Log.e("GONE", "GONE"); 
                                                                                             selectView.setVisibility(View.GONE); 
                                                                                             selectImage.put((Integer)view.getTag(), false); 
                                                                                             // The path is looked up by the tagged position and
                                                                                             // removed by value.
                                                                                             selectPath.remove(allPhotoPath.get((Integer)view.getTag())); 

                                                                                     } 

                                                                                     else { 
                                                                                             //大于最多可选  不选 
                                                                                            if (selectPath.size() >= maxSelect) { 
                                                                                                    ToastUtil.showToast(SelectPhotoActivity.this, R.string.select_count_hint); 
                                                                                                    return; 
                                                                                            } 

                                                                                            Log.e("VISIBLE", "VISIBLE"); 
                                                                                            selectView.setVisibility(View.VISIBLE); 
                                                                                            selectImage.put((Integer)view.getTag(), true); 
                                                                                           selectPath.add(allPhotoPath.get((Integer)view.getTag())); 

                                                                                    } 

                                                                                    // Reports the new count after either kind of toggle.
                                                                                    onImageSelect.onSelect(selectPath.size()); 
                                                                            } 
                                                               }); 
                       // The overlay is redrawn from selectPath because the view may be a recycled
                       // cell that belonged to another position.
                       if (selectPath.contains(allPhotoPath.get(i))) { 
                           viewGridViewItem.findViewById(R.id.layoutSelector).setVisibility(View.VISIBLE); 
                       } 

                       else { 
                               viewGridViewItem.findViewById(R.id.layoutSelector).setVisibility(View.GONE); 
                      } 

                     //设置tag  用于回调判断 
                     imgView.setTag(allPhotoPath.get(i)); 
                     //使用NativeImageLoader 异步加载图 
                     Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage( 
                                                  allPhotoPath.get(i), point, new 
                                                  NativeImageLoader.NativeImageCallBack() { 

                                                                    @Override 
                                                                    public void onImageLoader(Bitmap bitmap, String path) { 
                                                                           // The loader calls back with a path, and the grid is
                                                                           // searched for the ImageView still tagged with it,
                                                                           // so a cell since recycled for another photo is not
                                                                           // overwritten.
                                                                           if (gridView.findViewWithTag(path) instanceof 
                                                                                  ImageView) { 
                                                            ImageView imgView = (ImageView)gridView.findViewWithTag(path); 
                                                                                  if (bitmap != null && imgView != null) 
                                                                                         imgView.setImageBitmap(bitmap); 
                                                                           } 
                                                                    } 
                                                   }); 
                   // A bitmap returned at once is shown directly; otherwise the logo placeholder
                   // stays until the callback sets the image.
                   if (bitmap == null) { 
                          imgView.setImageResource(R.drawable.logo); 
                   } 
                   else { 
                           imgView.setImageBitmap(bitmap); 
                   } 
                  return viewGridViewItem; 
           } 
      } 

      /** 
       * 当用户选择图片回调接口 
       */ 
      public interface OnImageSelect { 
                   /**
                    * Receives the number of selected paths after each toggle.
                    */
                   void onSelect(int count); 
      } 
}
