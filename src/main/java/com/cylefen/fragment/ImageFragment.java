/*
 * Takes a photo with the camera app, stores a rotated JPEG copy with a white background in a
 * public Pictures album, shows a preview and uploads it with the current location. The save button
 * starts the camera with an output target. On Lollipop and later the target is a FileProvider
 * content URI and mPath holds a file: URI of it; on older versions it is a plain file URI in uri.
 * onActivityResult decodes the captured image and writes a new copy through addJpgToGallery, which
 * rotates it, flattens it onto white and registers it with the media scanner; mPath then holds the
 * copy's path. The upload menu item asks for a remark and calls FeedData, which sends the request
 * on an IO thread and shows the result on the main thread. uri and mPath are kept across
 * recreation through the saved state.
 */
package com.cylefen.fragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.cylefen.delivery.BitmapUtils;
import com.cylefen.delivery.Constant;
import com.cylefen.delivery.MyApplication;
import com.cylefen.delivery.R;
import com.cylefen.rest.ApiClient;
import com.cylefen.rest.ApiInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImageFragment extends BaseFragment {

    /**
     * Request code for the camera intent, checked again in onActivityResult.
     */
    private int REQUEST_CAMERA = 11;
    private ImageView imgThump;
    private Button btnSave;
    /**
     * Camera output target: a content URI on Lollipop and later, a file URI before that; its last
     * path segment is sent as Text2 on upload.
     */
    private Uri uri;
    private EditText edtRemark;
    /**
     * FeedData modes: MODE_OPEN sends the image as multipart, and MODE_CLOSE sends only location
     * and account fields.
     */
    private int MODE_OPEN = 0;
    private int MODE_CLOSE = 1;

    /**
     * Empty means there is no photo yet, and the upload menu does nothing then. Between capture
     * and result it holds a "file:" URI of the camera target; afterwards it holds the plain path
     * of the saved copy.
     */
    private String mPath = "";

    /**
     * The arguments bundle is empty; it is set so the framework can recreate the fragment the
     * usual way.
     */
    public static ImageFragment newInstance() {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image, container, false);
        bindView(v);
        setupView();
        return v;
    }

    private void init(Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the upload item appears.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) { // the camera app was open while this screen was rebuilt
            uri = savedInstanceState.getParcelable("uri");
            mPath = savedInstanceState.getString("path", "");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values must survive, because the activity can be destroyed while the camera app is
        // in front, before the result returns.
        outState.putParcelable("uri", uri);
        outState.putString("path", mPath);
    }

    private void bindView(View v) {
        imgThump = (ImageView) v.findViewById(R.id.imgThump);
        btnSave = (Button) v.findViewById(R.id.btnSave);
    }

    private void setupView() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lollipop and later go through a content URI from FileProvider; older versions
                // pass a file URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        dispatchTakePictureIntent();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Named from the current time in milliseconds, for example
                    // IMG_1500000000000.jpg.
                    File f = new File(getAlbumStorageDir(getString(R.string.app_name)), String.format("IMG_%d.jpg", System.currentTimeMillis()));
                    uri = Uri.fromFile(f);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, REQUEST_CAMERA);
                }

            }
        });
    }

    /**
     * Does nothing when no camera app handles the intent or the target file cannot be prepared.
     */
    private void dispatchTakePictureIntent() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // The capture is dropped without any message to the user.
                return;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // returns a content Uri
                uri = FileProvider.getUriForFile(getActivity(),
                        "com.cylefen.delivery.provider", photoFile);

                // With EXTRA_OUTPUT the camera writes the full image to this URI, so
                // onActivityResult reads it from there and not from the returned Intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        }
    }

    /**
     * Only chooses the name; nothing is created on disk here. The "file:" prefix lets Uri.parse in
     * onActivityResult turn mPath into a file URI.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        File image = new File(getAlbumStorageDir(getString(R.string.app_name)), String.format("IMG_%d.jpg", System.currentTimeMillis()));
        mPath = "file:" + image.getAbsolutePath();
        return image;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == android.app.Activity.RESULT_OK) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


                    // Reads the camera's output through the file: URI stored in mPath, not through
                    // the content URI handed to the camera.
                    Uri imageUri = Uri.parse(mPath);
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                        // The decoded bitmap is encoded again into a new, separate file; the
                        // camera's original file stays where it is.
                        File file = addJpgToGallery(imageUri, bitmap);
                        if (file != null) {
                            // mPath is now a plain path without the "file:" prefix, and it is used
                            // for both the preview and the upload.
                            mPath = file.getPath();
                            setImage(mPath);

                        } else {
                            Toast.makeText(getActivity(), "Unable to store the image", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "Unable to store the image", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Notifies observers of uri before the image is decoded from that same file
                    // URI.
                    getActivity().getContentResolver().notifyChange(uri, null);
                    ContentResolver cr = getActivity().getContentResolver();
                    Bitmap bitmap;
                    File file;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                        file = addJpgToGallery(uri, bitmap);
                        if (file != null) {
                            mPath = file.getPath();
                            setImage(mPath);
                        } else {
                            Toast.makeText(getActivity(), "Unable to store the image", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "Unable to store the image", Toast.LENGTH_SHORT).show();
                    }


                }


            }
        }
    }

    /**
     * Loads asynchronously into the thumbnail view; url may be a plain file path.
     */
    public void setImage(String url) {
        Glide.with(getActivity())
                .load(url)
                .asBitmap()
                .into(imgThump);
    }

    /**
     * mode selects the request, txtPath is the local image file and txtGate is the text sent with
     * the image as a second part. The progress dialog opened here is closed in onNext or onError.
     */
    public void FeedData(final int mode, final String txtPath, final String txtGate) {
        showProgressDialog();
        ApiInterface serviceAPI = ApiClient.getUploadClient().create(ApiInterface.class);
        final File file = new File(txtPath);
        if(mode==MODE_OPEN){
            // Sends the image as the part "uploadedfile" under its own file name; the server's
            // reply is later compared with that name.
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            MultipartBody.Part formData = MultipartBody.Part.createFormData("uploadedfile", file.getName(), requestBody);
            RequestBody strFile = RequestBody.create(MediaType.parse("text/plain"), txtGate);
            // The network call runs on the IO scheduler and callbacks arrive on the main thread,
            // so they can touch dialogs; errorAction and onError both show a dialog on failure.
            responseObservable = serviceAPI.getUploadImage(formData, strFile).doOnError(errorAction).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }else if(mode==MODE_CLOSE){
            // Numbers become strings by concatenation, for example a longitude of 100.5 becomes
            // "100.5".
            responseObservable = serviceAPI
                    .setGate(
                            "" + mLocation.getLongitude(),
                            ""+mLocation.getLatitude(),
                            ""+mLocation.getAltitude(),
                            ""+mLocation.getSpeed(),
                            ""+mLocation.getBearing(),
                            MyApplication.prefs(getActivity()).getString("username", ""),
                            MyApplication.m_InvertString(MyApplication.prefs(getActivity()).getString("password", "")),
                            Constant.TAG_BUTTON_1,
                            Constant.TAG_BUTTON_2,
                            Constant.TAG_BUTTON_3,
                            Constant.TAG_ANALOG_IMAGE_CLOSE,
                            "",
                            ""
                    ).doOnError(errorAction).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        // Stored in subscription so that onDestroy in BaseFragment cancels it.
        subscription = responseObservable
                .subscribe(new Observer<Response<ResponseBody>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        hideProgressDialog();
                        showDialog(throwable.getMessage(), getString(R.string.app_cancel));
                    }

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        hideProgressDialog();
                        try {
                            if(mode == MODE_OPEN){
                                // Success means the reply text equals the uploaded file name
                                // exactly, for example "IMG_1500000000000.jpg"; any other reply
                                // shows the connection message. string() consumes the body, so it
                                // can be read only once.
                                if (response.body().string().equals(file.getName())) {
                                    showDialog(getString(R.string.app_success), getString(R.string.app_ok));
                                } else {
                                    showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));
                                }
                            }

                        } catch (IOException e) {
                            showDialog(e.getMessage(), getString(R.string.app_cancel));
                        }
                    }

                });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.upload, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_upload:
                // Without a saved photo or a location fix, the item does nothing but is still
                // reported as handled.
                if (mPath.equals("") || mLocation == null) {

                } else {

                    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.dialog_customview_remark, true)
                            .title(R.string.app_alert)
                            .theme(Theme.LIGHT)
                            .positiveText(R.string.app_ok)
                            .negativeText(R.string.app_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    // The gate text is a query URL: the base URL comes from prefs,
                                    // or GATE_URL if none is set, followed by the path and
                                    // parameters. Username and remark are URL-encoded, while the
                                    // numbers are appended as they are. Text2 is the file name of
                                    // the camera's target, not of the saved copy.
                                    FeedData(MODE_OPEN, mPath,
                                            MyApplication.prefs(getActivity()).
                                                    getString("url", MyApplication.GATE_URL) + "gg3my/gpsgate.aspx?"
                                                    + "longitude=" + mLocation.getLongitude()
                                                    + "&latitude=" + mLocation.getLatitude()
                                                    + "&altitude=" + mLocation.getAltitude()
                                                    + "&speed=" + mLocation.getSpeed()
                                                    + "&heading=" + mLocation.getBearing()
                                                    + "&username=" + Uri.encode(MyApplication.prefs(getActivity()).getString("username",""))
                                                    + "&pw=" + MyApplication.m_InvertString(MyApplication.prefs(getActivity()).getString("password",""))
                                                    + "&Button1=0&Button2=0&Button3=0"
                                                    + "&Analog1=" + Constant.TAG_ANALOG_IMAGE
                                                    + "&Text1=" + Uri.encode(edtRemark.getText().toString(),"utf-8")
                                                    + "&Text2=" + uri.getLastPathSegment()
                                    );

                                }
                            })
                            .show();
                    // Looked up just after show and before the user can press OK; the positive
                    // callback reads the remark from it.
                    edtRemark = (EditText) dialog.getCustomView().findViewById(R.id.edtRemark);

                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Returns the written file, or null when writing fails so that callers can report "Unable to
     * store the image". The uri parameter hides the field of the same name.
     */
    public File addJpgToGallery(Uri uri, Bitmap bitmap) {
        File photo = null;
        try {
            photo = new File(getAlbumStorageDir(getString(R.string.app_name)), String.format("IMG_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(uri, bitmap, photo);
            // Broadcast so that gallery apps index the new file.
            scanMediaFile(photo);
        } catch (IOException e) {
            e.printStackTrace();
            // the file was not written, so report failure to the caller
            photo = null;
        }
        return photo;
    }

    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);

        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * mkdirs also returns false when the directory already exists, so the log appears on every
     * call after the first; the directory is returned either way.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * If BitmapUtils reports a positive rotation for uri, the bitmap is rotated by that many
     * degrees; for example, 90 turns 4000x3000 into 3000x4000. It is then drawn onto an opaque
     * white ARGB_8888 canvas, so transparent pixels become white, and written to photo as JPEG at
     * quality 80.
     */
    public void saveBitmapToJPG(Uri uri, Bitmap bitmap, File photo) throws IOException {
        if (BitmapUtils.getRotationFromFileUri(uri) > 0) {
            Matrix mtx = new Matrix();
            mtx.postRotate(BitmapUtils.getRotationFromFileUri(uri));
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
        }
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Creates or overwrites photo; an IOException from opening or writing passes up to
        // addJpgToGallery.
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

}
