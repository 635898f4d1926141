/*
 * Static helpers for an Android app: pattern validation, filtering DataBaseObject lists by a
 * content key, bitmap encoding, resizing and storage in an app-private "imageDir" folder, date
 * formatting and comparison, connectivity and device-id lookup, SharedPreferences access, and
 * camera or gallery capture. Three static fields carry state between calls. applicationContext
 * must be set by constructing TOOLS before getIMEI or any preference method runs. activityImage
 * holds the fragment of the latest capture request, and mCurrentPhotoPath is written by
 * createImageFile when cameraAction launches the camera and read later by getPhoto. A photo
 * therefore flows capturePhoto, then requestCameraPermission, then cameraAction, and then getPhoto
 * once the camera result arrives.
 */
package com.calrerel.medical.idetec.docspuebla.commons;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class TOOLS {

    /**
     * Tag used for the error logs written by cameraAction.
     */
    static final String TAG_IMAGE_CAPTURE   = "GALERY";
    static final String TAG_PHOTO_CAPTURE   = "PHOTO";

    /**
     * Request codes passed to startActivityForResult, so the fragment's result handler can tell a
     * gallery pick (1) from a camera shot (2).
     */
    public static final int TAG_IMAGE_ID   = 1;
    public static final int TAG_PHOTO_ID   = 2;

    /**
     * Request code for the runtime CAMERA permission; both permission helpers use it.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CAMERA = 11;

    /**
     * Shared by every caller; getIMEI and all preference methods read it, and the preference
     * methods dereference it directly.
     */
    public static Context applicationContext;
    /**
     * Fragment of the most recent capture or gallery call; requestCameraPermission reads its
     * activity, so it must be assigned before that call.
     */
    static Fragment activityImage;

    /**
     * Only stores the context in the static field, so each new instance replaces the context seen
     * by all static methods.
     */
    public TOOLS(Context application){
        this.applicationContext = application;
    }

    /**
     * The whole string must match Android's EMAIL_ADDRESS pattern; mail must be non-null because
     * subSequence is called on it before the check.
     */
    public static final boolean validateEmail(String mail){

        CharSequence email = mail.subSequence(0, mail.length());
        boolean validate = false;

        if(email != null)
            validate = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        return validate;
    }

    /**
     * The pattern is compiled on every call, and matches() requires the entire string, not a
     * substring, to fit CONSTANTS.TIME24HOURS_PATTERN.
     */
    public static final boolean validateHours(String time){

        CharSequence hh_mm = time.subSequence(0, time.length());
        boolean validate = false;

        if(hh_mm != null){
            Pattern patternTime = Pattern.compile(CONSTANTS.TIME24HOURS_PATTERN);
            validate =  patternTime.matcher(hh_mm).matches();
        }
        return validate;
    }

    /**
     * Defaults to substring matching, so "ana" keeps an entry whose value is "Mariana".
     */
    public static ArrayList<DataBaseObject> filterArray(ArrayList<DataBaseObject> target, String predicate ,String entity){

        return filterArray(target,predicate,entity,false);
    }

    /**
     * Builds a new list and leaves target unchanged; returns null, not an empty list, when target
     * is null. Exact mode keeps entries whose value under entity compares equal to predicate,
     * otherwise those whose value contains it. Every object is assumed to hold a value under
     * entity.
     */
    public static ArrayList<DataBaseObject> filterArray(ArrayList<DataBaseObject> target, String predicate ,String entity,Boolean exactValue){

        ArrayList<DataBaseObject> copy = new ArrayList<>();

        if (target != null) {

            for (DataBaseObject object : target) {
                if(exactValue) {
                    if(object.content.get(entity).compareTo(predicate) == 0){
                        copy.add(object);
                    }

                }else{

                    if(object.content.get(entity).contains(predicate)){
                        copy.add(object);
                    }
                }
            }

        } else {

            copy =  null;
        }

        return copy;
    }

    public static Bitmap bitmap(Resources resources, int identifier){

        Bitmap bitmap;

        // Decodes a drawable or raw resource by id; the result is null if the resource cannot be
        // decoded.
        bitmap = BitmapFactory.decodeResource(resources, identifier);

        return bitmap;
    }

    /**
     * Writes the bitmap as PNG into the app-private "imageDir" folder, which getDir creates if
     * absent, replacing any file of the same name. Returns the folder path, not the file path, and
     * returns null when the bitmap or context is null. A failed write is only printed, and the
     * folder path is still returned.
     */
    public static String savePrivateImage(Bitmap bitmapImage, Context cont, String imageName) {

        String directoryPath = null;

        if((bitmapImage != null) && (cont != null)) {

            ContextWrapper cw = new ContextWrapper(cont);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File privatePath = new File(directory, imageName);
            FileOutputStream fos;

            try {
                fos = new FileOutputStream(privatePath);
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            directoryPath = directory.getAbsolutePath();

        }

        return directoryPath;
    }

    /**
     * Reads from the same folder savePrivateImage writes to; a missing file raises
     * FileNotFoundException, which is caught, so the result is null.
     */
    public static Bitmap getPrivateImage(Context cont,String imageName){

        Bitmap imageBitmap = null;

        try
        {

            ContextWrapper cw = new ContextWrapper(cont);

            // App-private directory "imageDir"
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File file = new File(directory, imageName);

            FileInputStream fis = new FileInputStream(file);


            imageBitmap = BitmapFactory.decodeStream(fis);
            fis.close();


        } catch (IOException e){

            e.printStackTrace();
        }

        return imageBitmap;
    }

    /**
     * True only when File.delete removed the file; a missing file gives false.
     */
    public static Boolean deleteLocalImages(Context cont,String imageName){

        Boolean  smthReturn = false;

        try
        {

            ContextWrapper cw = new ContextWrapper(cont);

            // App-private directory "imageDir"
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File f = new File(directory, imageName);

            if(f.delete()) {
                smthReturn = true;
            }

        } catch (Exception e){

            e.printStackTrace();
        }

        return smthReturn;
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output.
     */
    public static byte[] createBitmapImageToByteArray(Bitmap image){

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        image.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos.toByteArray();
    }

    /**
     * Returns an empty string for a null bitmap. Base64.DEFAULT inserts line breaks, and
     * stringToBitMap decodes with the same flag.
     */
    public static String createBitMapToString(Bitmap bitmap){

        String asByteArrayToString = "";

        if(bitmap != null){

            asByteArrayToString = Base64.encodeToString(createBitmapImageToByteArray(bitmap),

                    Base64.DEFAULT);
        }

        return asByteArrayToString;
    }

    /**
     * Scales so the longer side equals maxImageSize and keeps the aspect ratio. Example: 4000x3000
     * with 1024 gives ratio 0.256 and 1024x768. Images with both sides below the limit come back
     * as the same object. A side exactly equal to the limit still goes through createScaledBitmap
     * at ratio 1.
     */
    public static Bitmap resizeBitmap(Bitmap image ,float maxImageSize){

        Bitmap resizedBitmap;

        int width = image.getWidth();
        int height = image.getHeight();

        if( (width < maxImageSize) && (height < maxImageSize)) {

            return image;

        }else{

            int newWidth;
            int newHeight;

            // A square image takes the else branch and is scaled by height, which gives the same
            // result.
            if (width > height) {

                float ratio = maxImageSize / width;

                newWidth = (int) (width * ratio);
                newHeight = (int) (height * ratio);

            } else {

                float ratio = maxImageSize / height;

                newHeight = (int) (height * ratio);
                newWidth = (int) (width * ratio);
            }

            resizedBitmap = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);

            return resizedBitmap;
        }
    }

    /**
     * Builds the full file path in "imageDir" without checking that the file exists; an empty
     * string is returned only if building it throws.
     */
    public static String getImagePath(Context cont,String imageName){

        String imagePath = "";

        try
        {

            ContextWrapper cw = new ContextWrapper(cont);

            // App-private directory "imageDir"
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File f = new File(directory, imageName);

            imagePath = f.toString();

        } catch (Exception e){

            e.printStackTrace();
        }

        return imagePath;
    }

    /**
     * Malformed Base64 makes decode throw, which is caught, and bytes that are not an image make
     * decodeByteArray return null, so both cases yield null.
     */
    public static Bitmap stringToBitMap(String encodedString){

        Bitmap bitmap = null;

        try{
            byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
            bitmap=BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);

        }catch(Exception e){

            e.getMessage();
        }


        return bitmap;
    }

    /**
     * Both strings must use the fixed "yyyy-MM-dd HH:mm:ss" layout; false is returned when A
     * equals or follows B, or when either fails to parse.
     */
    public static Boolean compareDateABeforeDateB(String dateA ,String dateB){

        SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parseamos el valor teniendo en cuenta el formato del segundo parámetro
        // del constructor

        Boolean result = false;
        Date _dateA;
        Date _dateB;

        try
        {
            _dateA = formateador.parse(dateA);
            _dateB = formateador.parse(dateB);

            if(_dateA.before(_dateB)){

                result = true;

            }else{

                result = false;
            }

        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The current time is formatted and re-parsed with the same pattern, so the comparison works
     * only at that pattern's precision: with a date-only pattern, today counts as not before and
     * returns true. False comes back for an earlier date or any parse failure.
     */
    public static Boolean compareDateIsAfterSystemDate(String date,String dateFormat){

        Boolean result = true;

        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        try
        {
            Date dateA = formatter.parse(date);
            Date dateB = formatter.parse(getSystemDateWithFormat(dateFormat));

            int antes = dateA.compareTo(dateB);

            if(antes < 0){

                result = false;
            }

        } catch (Exception e){
            e.printStackTrace();

            result = false;
        }

        return result;
    }

    public static String getSystemDate(){

        return getSystemDateWithFormat("MM/dd/yyyy");
    }

    /**
     * A new SimpleDateFormat is built per call, in the device's default locale and time zone.
     */
    public static String getSystemDateWithFormat(String format){

        SimpleDateFormat formatter = new SimpleDateFormat(format);

        Date systemTime = new Date();

        String time = formatter.format(systemTime);

        return  time;
    }

    /**
     * Same layout that compareDateABeforeDateB parses.
     */
    public static String getLocalDateInServerFormat(){


        return getSystemDateWithFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * True when the active network is connected or still connecting. No active network gives null
     * netInfo and false, and any exception from the service lookup also gives false.
     */
    public static Boolean isDeviceConnectedToInternet(Context context) {

        Boolean result = false;

        try {

            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {

                result = true;

            } else {

                result = false;
            }
        }catch (Exception e){

            result = false;
        }

        return result;
    }

    /**
     * Returns the telephony device id, or the fixed fallback string when the context is unset,
     * READ_PHONE_STATE is not granted, or the id is null. The id is requested twice, once for the
     * null check and once for the value.
     */
    @SuppressLint("HardwareIds")
    public static String getIMEI(){

        String smthReturn = "";

        // CASE -  The context has not been initialized
        if(applicationContext != null) {

            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                // CASE - This app has not enough permissions
                return "00000000000000";
            }

            TelephonyManager mTelephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            Log.i(CONSTANTS.TAG_LOG_VIEW_OBJECT, "IMEI read");
            if (mTelephonyManager.getDeviceId() != null)
                smthReturn = mTelephonyManager.getDeviceId();
            else
                smthReturn = "00000000000000";

        }else{

            Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR,"applicationContext == null");
            smthReturn = "00000000000000";
        }

        return smthReturn;
    }

    /**
     * The focused view's window token is needed to close the soft keyboard; with no focused view
     * nothing happens.
     */
    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Splits date2 minus date1 into whole counts from DAYS down to NANOSECONDS. EnumSet lists
     * units smallest first, hence the reverse, and LinkedHashMap keeps that largest-first order.
     * Example: 90,061,001 ms gives 1 day, 1 hour, 1 minute, 1 second, 1 ms, 0 µs and 0 ns. A
     * negative difference yields negative counts, since conversion truncates toward zero.
     */
    public static Map<TimeUnit, Long> datesDiff(Date date1, Date date2)
    {
        long diffInMillies = date2.getTime() - date1.getTime();

        //create the list
        List<TimeUnit> units = new ArrayList<TimeUnit>(EnumSet.allOf(TimeUnit.class));
        Collections.reverse(units);

        //create the result map of TimeUnit and difference
        Map<TimeUnit,Long> result = new LinkedHashMap<TimeUnit,Long>();
        long milliesRest = diffInMillies;

        for ( TimeUnit unit : units )
        {
            //calculate difference in millisecond
            long diff = unit.convert(milliesRest,TimeUnit.MILLISECONDS);
            long diffInMilliesForUnit = unit.toMillis(diff);
            // Removing each unit's share leaves only the remainder for the smaller units; without
            // it each entry would repeat the whole difference.
            milliesRest = milliesRest - diffInMilliesForUnit;

            //put the result in the map
            result.put(unit,diff);
        }

        return result;
    }

    /**
     * The neutral button has no listener, so pressing it only dismisses the dialog.
     */
    public static void showAlert(Activity activityView, String title,String message){

        new AlertDialog.Builder(activityView)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("Aceptar", null)
                .show();
    }

    // SET AND GET LOCAL KEYWORDS
    public static String getValueTag(String TAG){
        // Returns null when the key was never saved or was deleted.
        SharedPreferences defaults = applicationContext.getSharedPreferences(CONSTANTS.TOKEN_USER_DEFAULTS,
                applicationContext.MODE_PRIVATE);
        String value=defaults.getString(TAG, null);
        return value;
    }

    public static void saveDefaultWithTag(String value, String TAG) {

        SharedPreferences defaults = applicationContext.getSharedPreferences(CONSTANTS.TOKEN_USER_DEFAULTS,
                applicationContext.MODE_PRIVATE);
        SharedPreferences.Editor defaultEditor = defaults.edit();
        defaultEditor.putString(TAG, value);

        // commit writes synchronously, so the value is on disk before this method returns.
        defaultEditor.commit();
    }

    public static void deleteDefaultWithTag(String TAG){
        SharedPreferences defaults = applicationContext.getSharedPreferences(CONSTANTS.TOKEN_USER_DEFAULTS,
                applicationContext.MODE_PRIVATE);
        SharedPreferences.Editor defaultEditor = defaults.edit();
        // Putting null for a key removes it, so getValueTag returns null afterwards.
        defaultEditor.putString(TAG, null);
        defaultEditor.commit();
    }
    public static void deleteAllDefaults(){
        SharedPreferences defaults = applicationContext.getSharedPreferences(CONSTANTS.TOKEN_USER_DEFAULTS,
                applicationContext.MODE_PRIVATE);
        // Clears only the CONSTANTS.TOKEN_USER_DEFAULTS preference file, not other preference
        // files.
        SharedPreferences.Editor defaultEditor = defaults.edit().clear();
        defaultEditor.commit();
    }

    //BLOCS OF CODE FOR TAKE A PHOTO AS WELL FROM GALERY

    //BLOCK NEW PHOTO
    static String mCurrentPhotoPath;

    /**
     * Stores the fragment before requesting permission because requestCameraPermission reads
     * activityImage rather than its argument.
     */
    public static void capturePhoto (Fragment activity, String FileName){

        activityImage = activity;

        requestCameraPermission(activity);
    }

    /**
     * createTempFile adds random characters to the timestamped prefix, so two shots in the same
     * second get different names; the folder is the app-specific external Pictures directory.
     */
    private static File createImageFile(Fragment fragment) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = fragment.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so getPhoto can read the captured image
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Reads the file whose path an earlier cameraAction stored in mCurrentPhotoPath. The first
     * decode only fills the size fields of bmOptions and returns no bitmap. A missing EXIF
     * orientation reads as 0 and falls to the default branch, leaving the image unrotated.
     */
    public static Bitmap getPhoto() {

        // Read only the image bounds
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(mCurrentPhotoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        Bitmap cameraBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        // Resizing before rotating means the rotation works on the smaller bitmap.
        cameraBitmap = TOOLS.resizeBitmap(cameraBitmap, CONSTANTS.DEFAULT_IMAGE_SIZE);

        switch(orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                cameraBitmap = rotateImage(cameraBitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                cameraBitmap = rotateImage(cameraBitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                cameraBitmap = rotateImage(cameraBitmap, 270);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                break;
        }
        return cameraBitmap;
    }

    /**
     * Returns a new bitmap; at 90 or 270 degrees width and height swap, and the filter flag
     * smooths the resampled pixels.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }


    /**
     * Nothing launches when no camera app can handle the intent or the file cannot be created. The
     * camera writes the full image to the FileProvider URI, so the result carries no bitmap and
     * getPhoto reads the file instead. An authority with no matching provider makes getUriForFile
     * throw, and the general catch logs it.
     */
    public static void cameraAction(Fragment activity){
        Log.d(CONSTANTS.TAG_LOG_MESSAGE,"Starting camera");
        activityImage = activity;

        try{

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(activity.getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile(activity);
                } catch (IOException ex) {
                    // Error occurred while creating the File

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(activity.getActivity(),
                            "com.example.android.fileprovider",
                            photoFile );
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    activity.startActivityForResult(takePictureIntent, TAG_PHOTO_ID);
                }
            }
        } catch(ActivityNotFoundException e) {
            Log.e(TAG_IMAGE_CAPTURE, "No camera: "+e);

        } catch (Exception e) {

            Log.e(TAG_IMAGE_CAPTURE, "Cannot make photo: "+e);
        }
    }

    //END BLOCK

    public static void galeryAction(Fragment activity){

        Log.d(CONSTANTS.TAG_LOG_MESSAGE,"Starting galery");
        activityImage = activity;
        try {

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activityImage.startActivityForResult(Intent.createChooser(intent,"Select Picture"), TAG_IMAGE_ID);

        } catch(Exception e){

            Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR,"No galery: "+e);
        }
    }

    /**
     * From API 23, permissions are granted at runtime. When CAMERA is missing and no rationale is
     * due, only the request is sent, and its result reaches the activity, not this method. When a
     * rationale is due, nothing happens. The camera launches here only when already granted or on
     * older versions.
     */
    private static void requestCameraPermission(Fragment activity) {

        //PERMISOS DE ACCESO A LA CAMARA
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activityImage.getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activityImage.getActivity(),
                        android.Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(activityImage.getActivity(), new String[]{android.Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_READ_CAMERA);
                }
            } else {
                cameraAction(activity);
            }
        } else {
            cameraAction(activity);
        }
    }

    /**
     * Gates the gallery picker on the CAMERA permission with the same request code, following the
     * same three branches as requestCameraPermission.
     */
    private static void requestGaleryPermission(Fragment activity) {

        //PERMISOS DE ACCESO A LA CAMARA
        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(activityImage.getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(activityImage.getActivity(),
                        android.Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(activityImage.getActivity(), new String[]{android.Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_READ_CAMERA);
                }

            } else {
                galeryAction(activity);
            }

        } else {
            galeryAction(activity);
        }
    }





}
