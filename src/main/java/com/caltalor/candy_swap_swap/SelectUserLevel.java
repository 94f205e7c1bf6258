/*
 * Activity that shows the user's own puzzle levels as a grid of thumbnails, adds new levels from
 * the camera or the gallery through a square crop step, and deletes levels on long press. Level
 * images are found by scanning a folder on external storage. The static list of path pairs built
 * by that scan is read by the static grid adapter, so the list must be filled before the adapter
 * is attached. Adding or deleting a level shifts the stored best times for every mode and field
 * size so each record stays with its image.
 */
package com.caltalor.candy_swap_swap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/******************************************************
 * Class allows to select the user's levels. User can 
 * add levels and delete the unnecessary levels.
 *
 */

public class SelectUserLevel extends Activity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the camera, gallery and crop results apart.
     */
    private static final int
        PICK_FROM_FILE = 3,
        PICK_FROM_CAMERA = 1,
        CROP_FROM_CAMERA = 2;

    /**
     * The folder that specially store large photos.
     */
    private static final String pathToUserLevels= "/Android/data/",
                                pathToUserDirectory= pathToUserLevels+"com.caltalor.games.puzzle/";

    /**
     * The folder that stores the small photos of levels.
     */
    private static final String pathToUserDirectoryWithSmallImages= pathToUserDirectory+"sml/";


    /**
     * Absolute path to the folder with large photos.
     */
    private static final String absolutePathToBigImages = Environment.getExternalStorageDirectory().getAbsolutePath()+pathToUserDirectory;

    private TextView txtvTapLevelAdd;

    /**
     * Camera-or-gallery chooser built once by buildChooseImageDialog; it is shown from the add
     * icon and from the empty-grid hint.
     */
    private AlertDialog dialog;

    private Spinner spnFieldSize;

    private ImageView imgvLevelAdd;

    /**
     * Source image for the crop step: a new file path in the camera branch, or the returned
     * content Uri in the gallery branch. doCrop reads it, and the crop result uses it to delete
     * the camera's temporary shot.
     */
    private Uri mImageCaptureUri;

    /**
     * Field size that is used to show the levels
     */
    private int sizeField;

    /**
     * Game mode.
     */
    private int mode;

    private RelativeLayout relativeLayout;

    /**
     * Paths to the large and small images of the levels.
     */
    private static ArrayList<Paths> mainPaths;

    /**
     * Checkbox indicating the need to show the numbers in the level.
     */
    private CheckBox chkNumbers;

    /**
     * GridView adapter.
     */
    private ImageAdapter imageAdapter;

    /**
     * Whether the numbers are shown.
     */
    private boolean displayNumber;

    private GridView gridView;


    /**
     * Caches the two child views of a grid cell in the cell's tag, so a recycled cell is not
     * searched again with findViewById.
     */
    private static class ViewHolder {
        public TextView text;
        public ImageView image;

        public ViewHolder(View v) {
            text = (TextView) v.findViewById(R.id.txtvLevelNumber);
            image = (ImageView) v.findViewById(R.id.imgvLevelPicture);
        }
    }


    /**
     * Initialization of method options for choosing using the
     * camera or gallery to retrieve images.
     */
    private void buildChooseImageDialog() {
        final String [] items = new String []{getResources().getString(R.string.take_camera), getResources().getString(R.string.take_gallery)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.select_dialog_item,items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.select_image));
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            // Item 0 is the camera entry and any other index is the gallery entry, in the order of
            // the items array above.
            public void onClick( DialogInterface dialog, int item ) { //pick from camera
                if (item == 0) {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

                    // The camera writes its full-size shot to a timestamped user_level_ file. The
                    // crop result later deletes files with this prefix, so the prefix must match
                    // the check there.
                    mImageCaptureUri = Uri.fromFile(
                            new File(Environment.getExternalStorageDirectory(), pathToUserLevels+"user_level_" + String.valueOf(System.currentTimeMillis()) + ".jpg")
                    );

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                    try {
                        intent.putExtra("return-data", false);
                        startActivityForResult(intent, PICK_FROM_CAMERA);

                    } catch (ActivityNotFoundException e) {
                        // If no camera activity exists, the exception is only printed and nothing
                        // starts.
                        e.printStackTrace();
                    }

                } else { // pick from file
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Both branches finish in onActivityResult, and both lead to doCrop.
                    startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
                }
            }
        } );
        dialog = builder.create();
    }


    /**
     * Build and run the dialog box of a selection Image Crop.
     */
    private void doCrop() {
        // Filled only when more than one crop activity is found; the chooser's click handler uses
        // it to look up the intent by position.
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

        Intent intent = new Intent("com.android.camera.action.CROP"); 
        intent.setType("image/*");

        // The crop action is not a platform API, so the installed handlers are queried first to
        // decide between an error toast, a direct launch or a chooser.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0 );

        int size = list.size();

        if (size == 0) {
            Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
        } else {
            intent.setData(mImageCaptureUri);
            // A 1:1 aspect ratio makes the crop square. The output is a new timestamped JPEG in
            // the large-image folder, where scanUserFolder will find it.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("crop", "true");
            intent.putExtra("noFaceDetection", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(absolutePathToBigImages+"level2_"+String.valueOf(System.currentTimeMillis())+".jpg")));
            intent.putExtra("return-data", false);

            // With exactly one handler, the intent is made explicit and started directly, with no
            // chooser.
            if (size == 1) {
                Intent i   = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, CROP_FROM_CAMERA);
            } else {
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();

                    co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon  = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    // Each option gets its own copy of the shared crop intent, pinned to one
                    // activity, so the extras set above carry over to every choice.
                    co.appIntent= new Intent(intent);

                    co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                    cropOptions.add(co);
                }

                CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

                AlertDialog.Builder builder= new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.choose_crop_app));
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int item ) {
                        startActivityForResult( cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
                    }
                });

                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                    } });
                
                AlertDialog alert = builder.create();

                alert.show();
            }
        }
    }


    /**
     * Return a list of paths to large photos and their
     * small images.
     * <p/>
     * If a large image has no small one, then resize it to 70x70.
     *
     * @return List of paths.
     */
    private ArrayList<Paths> scanUserFolder() {
        // Large images sit in the package folder and thumbnails in its sml/ subfolder. A thumbnail
        // is matched to its large image by having the same file name.
        String pathToUserDirectorySmallImages = Environment.getExternalStorageDirectory().getAbsolutePath()+pathToUserDirectoryWithSmallImages;

        ArrayList<Paths> mainPaths = new ArrayList<Paths>();

        Bitmap  smallBitmap;
        
        BitmapFactory.Options options = new BitmapFactory.Options();

        Matrix matrix;

        HashSet<String> smallFiles = new HashSet<String>();

        File smallImagesFolder = new File(pathToUserDirectorySmallImages);

        // Creating the thumbnail folder first means the listing below looks in a folder that
        // exists, even on the first run.
        smallImagesFolder.mkdirs();
        
        File[] smallImages = smallImagesFolder.listFiles();

        for (int i = 0; i < smallImages.length; i++) {
            smallFiles.add(smallImages[i].getName());
        }

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept( File dir, String filename ) {
                // Only .jpg and .jpeg files count as levels, which matches the crop output name
                // built in doCrop.
                return filename.endsWith(".jpg") | filename.endsWith(".jpeg");
            }
        };

        File[] bigImages = new File(absolutePathToBigImages).listFiles(filter);

        options.inJustDecodeBounds = false;
        options.inDither = true;
        // A sample size of 6 decodes about one sixth of each dimension, so a large photo is not
        // held in memory at full size while its thumbnail is made.
        options.inSampleSize = 6;
        options.inScaled = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        for (int i = 0; i < bigImages.length; i++) {
            String bigFileName = bigImages[i].getName();

            // A thumbnail is made only for large images that have no file of the same name in
            // sml/. An unreadable image is skipped and gets no entry in the list.
            if (!smallFiles.contains(bigFileName)) {
                smallBitmap = BitmapFactory.decodeFile(bigImages[i].getAbsolutePath(), options);

                if (smallBitmap == null)
                    continue;

                matrix = new Matrix();

                // Width and height are scaled separately, so every thumbnail becomes exactly 70x70
                // and the aspect ratio is not kept. For example, a 1200x900 photo decodes to about
                // 200x150, which gives scale factors of 0.35 and about 0.467.
                matrix.postScale(70.0F / smallBitmap.getWidth(), 70.0F / smallBitmap.getHeight());
                Bitmap decodedBitmap = smallBitmap;
                smallBitmap = Bitmap.createBitmap(smallBitmap, 0, 0, smallBitmap.getWidth(), smallBitmap.getHeight(), matrix, false);
                // The sampled bitmap is freed as soon as the scaled copy exists, so two decoded
                // images are not kept together.
                decodedBitmap.recycle();
                
                if (smallBitmap == null)
                    continue;

                try (FileOutputStream smallOut = new FileOutputStream(pathToUserDirectorySmallImages+bigFileName)) {

                    smallBitmap.compress( Bitmap.CompressFormat.JPEG, 100, smallOut);
                    smallBitmap.recycle();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Fail resize stored", Toast.LENGTH_SHORT).show();

                    e.printStackTrace();
                }

                smallFiles.remove(bigFileName);
            }

            // Every image that survives decoding is listed, whether its thumbnail was just made or
            // already existed. When writing the thumbnail fails, the path still points to the
            // thumbnail location.
            mainPaths.add(new Paths(absolutePathToBigImages+bigFileName, pathToUserDirectorySmallImages+bigFileName));

        }

        //sort the list. In the adapter, the image list will be visible not randomly.
        Collections.sort(mainPaths, new Comparator<Paths>(){
            public int compare(Paths a, Paths b) {
                // The arguments are compared in reverse, so the list is in descending
                // case-insensitive order of the large path. Names that share a prefix and differ
                // only by their millisecond timestamp therefore put the newest level first.
                return b.largeImagePath.compareToIgnoreCase(a.largeImagePath);
            }
        });

        return mainPaths;
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // A cancelled or failed result does nothing, so the camera's temporary file is left in
        // place when the user cancels the crop.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
            case PICK_FROM_FILE:
                // There is no break after this case: a gallery pick stores the picked Uri and then
                // falls through into the same crop step as a camera shot.
                mImageCaptureUri = data.getData();

            case PICK_FROM_CAMERA:
                doCrop();

                break;
            case CROP_FROM_CAMERA:

                // mImageCaptureUri here is the camera or gallery source, not the cropped output.
                // Only the camera's own shot is removed; a picture picked from the gallery is the
                // user's and stays.
                File temp = new File(mImageCaptureUri.getPath());

                if (temp.exists() && temp.getName().startsWith("user_level_"))
                    temp.delete();

                // Rescanning picks up the cropped file and makes its thumbnail. The field is
                // replaced, and the static adapter reads the new list through it.
                mainPaths = scanUserFolder();
                             
                imageAdapter.notifyDataSetChanged();

                //shift along, leaving a space for adding the 
                //very first, new record table
                for ( int mod = 0; mod <= 1; mod++ ) {
                    for ( int size = 3; size <= 8; size++ ) {
                        int i = mainPaths.size();

                        while (i > 0) {
                            PrefsManager.setBestTime(SelectUserLevel.this, mod, 5, size, i, PrefsManager.getBestTime(SelectUserLevel.this, mod, 5, size, i-1));

                            i--;
                        }

                        PrefsManager.setBestTime(SelectUserLevel.this, mod, 5, size, 0, -1);
                    }
                }

                // The "tap to add" hint shows only while the grid is empty.
                if (imageAdapter != null && imageAdapter.getCount() != 0)
                    txtvTapLevelAdd.setVisibility(View.INVISIBLE);
                else
                    txtvTapLevelAdd.setVisibility(View.VISIBLE);

                Toast.makeText(this, "Level added", Toast.LENGTH_SHORT).show();

                break;
            }
    }


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_level);

        relativeLayout = (RelativeLayout) findViewById(R.id.select_level_background);

        Bundle extra = getIntent().getExtras();

        // Without extras the mode stays at 0.
        if (extra != null) {
            // Get mode
            mode = extra.getInt("MODE");
        }

        // Get field size
        sizeField = PrefsManager.getFieldSize(getApplicationContext());

        displayNumber = PrefsManager.getVisibleNumberMode(getApplicationContext());

        // Must run before the adapter is created and attached, because getCount reads mainPaths.
        mainPaths = scanUserFolder();

        imageAdapter = new ImageAdapter(getApplicationContext());
        
        gridView = (GridView) findViewById(R.id.gridLevels);
        
        gridView.setAdapter(imageAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> adapter, View v, int position, long arg) {
                // Run loading screen, then the game
                Intent intent = new Intent(SelectUserLevel.this, LoadingScreen.class);

                intent.putExtra("ClassActivity", Game.class);

                // The game receives every large path together with the clicked position, not only
                // the chosen image.
                String[] paths = new String[mainPaths.size()];

                for (int i = 0; i < paths.length; i++)
                    paths[i] = mainPaths.get(i).largeImagePath;

                intent.putExtra("PATH", paths);

                intent.putExtra("CATEGORY", 5);
                // Send position
                intent.putExtra("POSITION", position);
                // Send game mode
                intent.putExtra("MODE", mode);
                // Launch the activity
                startActivity(intent);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick( AdapterView<?> adapter, View v, int position, long arg ) {

                showDeleteDialog(position);

                // Returning true consumes the long press, so the normal click, which would start
                // the game, does not fire as well.
                return true;
            }
        });

        txtvTapLevelAdd = (TextView)findViewById(R.id.txtvBackGrid);

        txtvTapLevelAdd.setOnClickListener( new View.OnClickListener() { 
            public void onClick(View v) {
                // The hint only opens the chooser while the grid is empty, which is when the hint
                // is visible.
                if ( imageAdapter.getCount() == 0 )
                    dialog.show();
            }});


        spnFieldSize = (Spinner)findViewById(R.id.spnFieldSize);

        spnFieldSize.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Save new field size
                        PrefsManager.setFieldSize(getApplicationContext(), spnFieldSize.getSelectedItemPosition() + 3);
                        // Get new field size
                        sizeField = PrefsManager.getFieldSize(getApplicationContext());
                        
                        imageAdapter.notifyDataSetChanged();
                        // Setting the adapter again makes the grid rebuild all of its cells, not
                        // only redraw the visible ones.
                        gridView.setAdapter(imageAdapter);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {}
                });
        // Set current field size
        spnFieldSize.setSelection(sizeField - 3);

        TextView titleShowNumber = (TextView) findViewById(R.id.title_show_number);
        
        chkNumbers = (CheckBox) findViewById(R.id.checkNumbers);

        chkNumbers.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The checkbox state is saved as soon as it is clicked; displayNumber is
                        // only read once, in onCreate.
                        PrefsManager.setVisibleNumberMode(getApplicationContext(), chkNumbers.isChecked());
                    }
                });

        this.imgvLevelAdd = (ImageView)findViewById(R.id.imgvLevelsAdd);

        this.imgvLevelAdd.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                dialog.show();
            }
        });

        // The chooser is built near the end of onCreate, but only the click handlers use it, and
        // they run after onCreate returns.
        buildChooseImageDialog();

        // The number option is hidden in mode 0 and shown, with its saved state, in any other
        // mode.
        if ( mode == 0 ) {
            chkNumbers.setVisibility(View.INVISIBLE);
            titleShowNumber.setVisibility(View.INVISIBLE);
        } else {
            chkNumbers.setVisibility(View.VISIBLE);
            chkNumbers.setChecked(displayNumber);
            titleShowNumber.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Set background
        relativeLayout.setBackgroundResource(R.drawable.c1);

        imageAdapter.notifyDataSetChanged();
        // Going through the adapter again on each start makes the grid show the current list when
        // the activity becomes visible again.
        gridView.setAdapter(imageAdapter);
        
        if (imageAdapter.getCount() != 0) 
            txtvTapLevelAdd.setVisibility(View.INVISIBLE);
        else
            txtvTapLevelAdd.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onStop() {
        super.onStop();

        relativeLayout.setBackgroundDrawable(null);
    }


    public void showDeleteDialog( final int positionImage ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.question_delete).setCancelable(false).setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int id ) {
                // Both the large image and its thumbnail are deleted, so the next scan does not
                // find either file again.
                File temp = new File(mainPaths.get(positionImage).largeImagePath);

                if (temp.exists())
                    temp.delete();

                temp = new File(mainPaths.get(positionImage).smallImagePath);

                if (temp.exists())
                    temp.delete();

                mainPaths.remove(positionImage);

                for (int mod = 0; mod <= 1; mod++) {
                    for (int size = 3; size <= 8; size++) {

                        // Records after the deleted level move down one slot, and the slot that is
                        // freed at the end is cleared to -1. For example, deleting position 1 of 4
                        // levels leaves a size of 3: slots 1 and 2 take the values of slots 2 and
                        // 3, and slot 3 becomes -1.
                        for (int i = positionImage; i < mainPaths.size(); i++)
                            PrefsManager.setBestTime(getApplicationContext(), mod, 5, size, i, PrefsManager.getBestTime(getApplicationContext(), mod, 5, size, i+1));

                        PrefsManager.setBestTime(getApplicationContext(), mod, 5, size, mainPaths.size(), -1);
                    }
                }

                imageAdapter.notifyDataSetChanged();

                if ( imageAdapter.getCount() != 0 ) {
                    txtvTapLevelAdd.setVisibility(View.INVISIBLE);
                } else {
                    txtvTapLevelAdd.setVisibility(View.VISIBLE);
                }

                return;
            }
        }).setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ) {}
        });

        AlertDialog alert = builder.create();

        alert.show();
    }
    
    private static class Paths {
        
        public String largeImagePath, smallImagePath;
        
        public Paths( String pathToLargeImage, String pathToSmallImages ) {
            largeImagePath = pathToLargeImage;
            smallImagePath = pathToSmallImages;
        }
    }
    
    
    /**
     * Static, so it has no activity reference; it reads the outer class's static path list
     * directly. getItem and getItemId are placeholders, and the click handlers work only from the
     * position.
     */
    public static class ImageAdapter extends BaseAdapter {
        
        private LayoutInflater inflater;
        private Context context;
        
        
        public ImageAdapter( Context context ) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        
        @Override
        public int getCount() {
            // Throws if mainPaths has not been assigned, so the list must be filled before this
            // adapter is used.
            return mainPaths.size();
        }

        
        @Override
        public Object getItem( int position ) {
            return null;
        }

        
        @Override
        public long getItemId( int position ) {
            return 0;
        }

        
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.level_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Labels are 1-based, so the first cell shows 1.
            holder.text.setText(Integer.toString(position + 1));
            // The thumbnail is decoded from disk each time a cell is bound. Scrolling therefore
            // reads files again, but only one 70x70 image is decoded per visible cell.
            holder.image.setImageBitmap(BitmapFactory.decodeFile(mainPaths.get(position).smallImagePath));
            
            return convertView;
        }
    }
}
