/*
 * Static helpers for building and sharing images: copying an ImageView to PNG bytes, rounding
 * corners and alpha-masking bitmaps, writing a bitmap to a PNG file, and composing 612 by 612
 * share images that are handed to Instagram. The share paths run in order: draw the picture onto a
 * bitmap, save it with writeImageToFile, then pass the returned path to sendToInstagram, which
 * falls back to a download prompt when Instagram is missing. shareBadge does the save and send
 * asynchronously, after the badge image arrives through Request.getBinaryResource.
 */
package com.talrovik.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Badge;
import com.talrovik.view.SimpleDialog;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUtils {

    /**
     * Renders the view into its drawing cache and copies that into a new bitmap before the cache
     * is disabled, since disabling it drops the cached bitmap. The copy is then encoded as PNG,
     * which ignores the quality argument of 0.
     */
    public static byte[] getImageViewByteArray(ImageView view) {
        view.setDrawingCacheEnabled(true);

        // build the drawing cache first, otherwise getDrawingCache() may return null
        view.buildDrawingCache(true);

        Bitmap bmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    /**
     * Copy the source Bitmap into the destination Bitmap
     * Adds in rounded corners
     * @param bitmap
     * @param radius - the radius of the corners
     * @return
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius){
        if(bitmap == null)
            return null;

        // ARGB_8888 gives the result an alpha channel, so the area outside the rounded rectangle
        // stays transparent.
        Bitmap toBeSculptured = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(toBeSculptured);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;

        paint.setAntiAlias(true);
        mCanvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        mCanvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN draws source pixels only where the rounded rectangle was painted, so the grey
        // colour only supplies coverage and never shows in the output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mCanvas.drawBitmap(bitmap, rect, rect, paint);

        return toBeSculptured;
    }

    public static Bitmap getAvatar(Context context, boolean isFemale){
        if(isFemale){
            return BitmapFactory.decodeResource(context
                    .getResources(), R.drawable.avatar_default_female);
        } else {
            return BitmapFactory.decodeResource(context
                    .getResources(), R.drawable.avatar_default_male);
        }
    }

    /**
     * Copies All bytes from input stream
     * to output stream
     * @param is
     * @param os
     */
    public static void copyStream(InputStream is, OutputStream os) {

        // Copies in 1024-byte chunks until read returns -1. An IOException is logged and ends the
        // copy early without being rethrown. Neither stream is closed here, so closing them is
        // left to the caller.
        try {
            byte[] bytes = new byte[1024];
            int count;
            while ((count = is.read(bytes, 0, 1024))!= -1) {
                os.write(bytes, 0, count);
            }
        } catch (IOException e) {
            Log.e(TalrovikApp.getAppName() + ImageUtils.class.getName(), e.getMessage());
        }
    }

    public static boolean sendToInstagram(Context context, String picPath) {
        TalrovikApp app = (TalrovikApp) TalrovikApp.getContext().getApplicationContext();
        // When the Instagram package is not installed, a dialog offers to open its store page and
        // the method returns false without sending anything.
        if (! app.isAppInstalled("com.instagram.android")) {
            SimpleDialog dialog = new SimpleDialog(context);
            dialog.setText(context.getString(R.string.no_instagram_app_title));
            dialog.tuneYesButton(context.getString(R.string.download), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + "com.instagram.android"));
                    TalrovikApp.getContext().startActivity(intent);
                }
            });
            dialog.tuneNoButton(context.getString(R.string.cancel), null);
            dialog.show();
            return false;
        }
        // Sends the file as an image stream to Instagram only, by setting the target package on
        // the ACTION_SEND intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + picPath));
        intent.setPackage("com.instagram.android");
        context.startActivity(intent);
        return true;
    }

    /**
     * Writes image to file
     * @param image
     * @param name - name of destination file
     * @return - filepath to destination file
     */
    public static String writeImageToFile(Bitmap image, String name) {

        String dirPath = TalrovikApp.getContext().getString(R.string.dir_path);

        // Returns an empty string, not null, for a null image and for any failure below, so
        // callers get a string path in every case.
        if (image == null)
            return "";

        File file = null;
        try {
            TalrovikApp.getContext().getFilesDir().mkdirs();

            File dir = new File(dirPath);
            // If the directory neither exists nor can be made, file stays null. createNewFile
            // below then throws NullPointerException, which the catch turns into an empty result.
            if (dir.exists() || dir.mkdir()) {
                file = new File(dirPath, name);
                // Any earlier file with the same name is deleted so each call writes a fresh file,
                // because the share images reuse fixed names such as tmp_badge.
                if (file.exists()) {
                    file.delete();
                }
            }
            file.createNewFile();
            String filePath = file.getPath();

            FileOutputStream out = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();

            return filePath;

        } catch (NullPointerException e) {
            return "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Draws image to share
     * @param portrait
     * @param username
     * @return
     */
    public static Bitmap drawPromoImage(Bitmap portrait, String username){
        // Composes a 612 by 612 white image with the portrait drawn unscaled at (50, 50) and the
        // username at baseline (20, 500) in the default paint. Any part of a large portrait that
        // runs past the edge is cut off.
        Canvas canvas = new Canvas();
        Bitmap preparedImage = Bitmap.createBitmap(612, 612, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        preparedImage.eraseColor(0xffffffff);
        canvas.setBitmap(preparedImage);
        canvas.drawBitmap(portrait, 50, 50, p);
        canvas.drawText(username, 20, 500, p);
        return preparedImage;
    }

    /**
     * Mask bitmap
     * @param original
     * @param mask
     * @return
     */
    public static Bitmap maskImage(Bitmap original, Bitmap mask)
    {
        // The result takes the mask's size, and both inputs are drawn from the origin, so an
        // original larger than the mask is cropped to it.
        Bitmap result = Bitmap.createBitmap(mask.getWidth(),
                mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mCanvas.drawBitmap(original, 0, 0, null);
        // DST_IN keeps the already drawn original only where the mask has alpha, scaling each
        // pixel's alpha by the mask's alpha.
        mCanvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);
        return result;
    }

    /**
     * Scales both images to the required width and height
     * @param original
     * @param mask
     * @param width
     * @param height
     * @return new bitmap with size (width, height)
     */
    public static Bitmap maskImage(Bitmap original, Bitmap mask, int width, int height) {
        // Scaling both to the same size aligns them pixel for pixel before masking.
        Bitmap originalBmp = Bitmap.createScaledBitmap(original, width, height, false);
        Bitmap maskBmp = Bitmap.createScaledBitmap(mask, width, height, false);

        return ImageUtils.maskImage(originalBmp, maskBmp);
    }

    /**
     * Builds the share_badge_image layout offscreen, styles the badge name and the numbers in the
     * sharing text, and draws it onto a 612 by 612 bitmap. It then fetches the badge image and,
     * once that arrives, draws it in, saves the file and sends it to Instagram.
     */
    public static void shareBadge(final Context context, Badge badge){
        View layout = LayoutInflater.from(context).inflate(R.layout.share_badge_image, null);
        TextView sharingTitle = (TextView) layout.findViewById(R.id.share_badge_name);
        SpannableString nSpan = SpannableString.valueOf("I got " + badge.getName() + " badge");
        Typeface neueCondenced = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueCondencedBold.ttf");
        Typeface neueCondencedBold = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueCondencedBold.ttf");
        int nOffset = "I got ".length();
        ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFFFF9DF);
        nSpan.setSpan(fcs, nOffset, nOffset + badge.getName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        nSpan.setSpan(neueCondenced, nOffset, nOffset + badge.getName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan ass;
        // Names of 15 or more characters get a 40 px size, and shorter ones get 52.
        if(badge.getName().length() >= 15){
            ass = new AbsoluteSizeSpan(40);
        } else {
            ass = new AbsoluteSizeSpan(52);
        }
        nSpan.setSpan (ass, nOffset, nOffset + badge.getName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sharingTitle.setText(nSpan);
        final TextView sharingText = (TextView) layout.findViewById(R.id.share_badge_sharing_text);
        sharingText.setText(badge.getSharing_text());

        Pattern p = Pattern.compile("[0-9]+");
        Matcher m = p.matcher(badge.getSharing_text());
        SpannableString mSpan = SpannableString.valueOf(badge.getSharing_text());

        // For each run of digits, the text is rescanned line by line. When any line contains that
        // digit run and no '@', the run at the matcher's own offset in the whole text is set to 54
        // px. For 'You won 12 matches', the span covers offsets 8 to 10.
        while(m.find()){
            Scanner sc = new Scanner(badge.getSharing_text());
            while(sc.hasNextLine()){

                String line = sc.nextLine();
                boolean result = line.contains(m.group());
                if(result && !line.contains("@")){
                    int countOffset = m.start();
                    AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(54);
                    mSpan.setSpan (ass1, countOffset, countOffset + m.group().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    mSpan.setSpan(neueCondencedBold, countOffset, countOffset + m.group().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    sharingText.setText(mSpan);
                }
            }
        }

        final Bitmap bitmap = Bitmap.createBitmap(612, 612, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // UNSPECIFIED lets the layout take its natural size. It is then laid out at that size and
        // drawn at the origin, so anything beyond 612 px is clipped by the bitmap.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        layout.draw(canvas);

        Request.getBinaryResource(badge.getImg_standard(),new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                if(!response.isResultAThumb()){
                    // The x offset centres a 300 px wide image: (612 - 300) / 2 = 156. A thumbnail
                    // result is ignored, so in that case nothing is saved or sent.
                    canvas.drawBitmap(response.getBitmap(), (canvas.getWidth() - 300) / 2 , 106.0f, null);
                    // Write Bitmap to file
                    String filePath = ImageUtils.writeImageToFile(
                            bitmap,
                            "tmp_badge");
                    sendToInstagram(context, filePath);
                }
            }

            @Override
            public void onError(MobbError error) {
                Log.e(TalrovikApp.getAccount() + " " + ImageUtils.class.getName(), error.getMessage());
            }
        });
    }

    public static void shareNM(Context context, int fans, int pics, boolean showTitle){
        Canvas canvas = new Canvas();
        Bitmap sharePic;
        int resources;
        if(showTitle){
            resources = R.drawable.nm_sharing_with_title;
        } else {
            resources = R.drawable.nm_sharing;
        }
        sharePic = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resources), 612, 612, true);
        // A Canvas can only draw into a mutable bitmap, so the scaled resource is copied with the
        // mutable flag set.
        Bitmap bitmap = sharePic.copy(Bitmap.Config.ARGB_8888, true);
        canvas.setBitmap(bitmap);
        Typeface type = Typeface.create("Helvetica Neue", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setTypeface(type);
        paint.setAntiAlias(true);

        paint.setShadowLayer(2, 0, 2, Color.parseColor("#56FFFFFF"));
        paint.setColor(Color.parseColor("#70b5ee"));
        // Text size and position depend on how many characters the number prints as: fans = 42 has
        // two digits, giving size 72 at (245, 225).
        int numberOfDigits = String.valueOf(fans).length();

        paint.setTextSize(getNMTextSize(numberOfDigits));
        Point coords = getNMPositionOfFansCount(numberOfDigits);
        canvas.drawText(fans + "", coords.x, coords.y, paint);

        paint.setColor(Color.parseColor("#f3b54c"));
        numberOfDigits = String.valueOf(pics).length();

        paint.setTextSize(getNMTextSize(numberOfDigits));
        coords = getNMPositionOfPhotosCount(numberOfDigits);
        canvas.drawText(pics + "", coords.x, coords.y, paint);

        String filePath = ImageUtils.writeImageToFile(bitmap, "tmp_nm_sharing");
        sendToInstagram(context, filePath);
    }

    /**
     * One, two and three digits get 100, 72 and 45, and four or more fall to the default of 80.
     */
    private static int getNMTextSize(int numberOfDigits){

        int size;

        switch(numberOfDigits){
            case 1 : size = 100; break;
            case 2 : size = 72; break;
            case 3 : size = 45; break;
            default : size = 80; break;

        }

        return size;

    }

    /**
     * Four or more digits reuse the one-digit position (265, 225).
     */
    private static Point getNMPositionOfFansCount(int numberOfDigits){
        Point position;
        switch(numberOfDigits){
            case 1 :
                position = new Point(265, 225);
                break;
            case 2 :
                position = new Point(245, 225);
                break;
            case 3:
                position = new Point(252, 225);
                break;
            default:
                position = new Point(265, 225);
                break;
        }
        return position;
    }

    /**
     * Four or more digits reuse the one-digit position (290, 315), while for one to three digits
     * the y value moves up as the digit count grows.
     */
    private static Point getNMPositionOfPhotosCount(int numberOfDigits){
        Point position;
        switch(numberOfDigits) {
            case 1:
                position = new Point(290, 315);
                break;
            case 2:
                position = new Point(281, 292);
                break;
            case 3:
                position = new Point(280, 273);
                break;
            default:
                position = new Point(290, 315);
                break;
        }
        return position;
    }
}
