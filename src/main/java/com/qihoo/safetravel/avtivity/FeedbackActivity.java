/*
 * Collects a feedback report and sends it in the background through Utils.newfeedback. The report
 * holds a problem category, a description, an optional contact, up to three pictures and
 * optionally zipped log files. Every text edit, spinner change and category tap goes through
 * setSubmitStatus, which alone decides whether submit is enabled. Each picked picture is a child
 * row of llFeedBackImage tagged with its file path. delIcons holds the rows' delete buttons in the
 * same order, so one index serves both lists. onSubmit reads the rows, the category tag and the
 * log flag, then shows the server's message or a failure toast.
 */
package com.qihoo.safetravel.avtivity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.dialog.LoadingDialog;
import com.qihoo.magic.logcat.LogFileUtils;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.magic.utils.Utils;
import com.qihoo.safetravel.avtivity.feedback.RetData;
import com.qihoo.safetravel.selectImage.BitmapUtils;
import com.qihoo.safetravel.selectImage.FileUtils;
import com.qihoo.safetravel.utils.ToastUtils;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FeedbackActivity extends DockerActivity implements View.OnClickListener {
    private final String TAG = "FeedbackActivity_";
    /**
     * Request code that onActivityResult matches to recognise the gallery pick started by
     * selectPhoto.
     */
    private static final int REQUEST_CODE_SELCT_PIC = 1;
    /**
     * Request code that onRequestPermissionsResult matches; a grant calls selectPhoto again, so
     * the pick continues without a second tap.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 200002;

    private static final String sKey = "YOUR_QQ_GROUP_KEY";
    private static final String sURL = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";

    private LinearLayout llFeedBackImage;
    private ImageView ivSelectImage;
    private View mBtnSubmit;

    /**
     * Delete icons of the image rows, kept in the same order as llFeedBackImage's children, so
     * indexOf on an icon gives the row to remove.
     */
    private List<ImageView> delIcons;
    /**
     * Preference key under which getLogZipFiles stores the user's current log-upload choice.
     */
    public static final String UPLOAD_LOG = "upload_log";

    /**
     * Currently selected category view. While it is null, submit stays disabled; its tag becomes
     * the feedback type sent on submit.
     */
    private TextView tvCheckView;
    /**
     * 账号联系方式 */
    private Spinner mSpinnerContactType;
    /**
     * Labels loaded from the contact_information_type array; the spinner adapter and the anonymity
     * check both index into it by position.
     */
    private String[] contactInformationTypes;
    private EditText mEditContactInfo;

    /**
     * 问题描述
     */
    private EditText mEditContent;

    /** 勾选的问题反馈类型 */
    private List<TextView> tvLists;

    /** 是否上传日志 */
    private boolean upLoadLog;

    private Resources resources;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Delete taps are matched by identity in delIcons; the bounds check stops removeViewAt
            // from running if the list and the layout drift apart.
            case R.id.iv_del_image:
                if(!delIcons.contains(v)){
                    return;
                }
                int index = delIcons.indexOf(v);
                if(index < 0 || index >= llFeedBackImage.getChildCount()){
                    return;
                }
                llFeedBackImage.removeViewAt(index);
                delIcons.remove(v);
                // Removing a row can drop the count below three, so the add-image button may
                // reappear here.
                addImageIconStatus();
                break;
            case R.id.back_region:
                finish();
                break;
            case R.id.tv_feedback_type_one:
            case R.id.tv_feedback_type_two:
            case R.id.tv_feedback_type_three:
            case R.id.tv_feedback_type_four:
            case R.id.tv_feedback_type_five:
                setFeedbackTypeView((TextView) v);
                break;
            case R.id.iv_select_image_btn:
                selectPhoto();
                break;
            case R.id.iv_log_select:
                // Toggles the flag read by onSubmit and getLogZipFiles. It starts true in
                // initViews, so logs are attached unless the user unticks the box.
                upLoadLog = !upLoadLog;
                ivLogSelect.setImageResource(upLoadLog?R.drawable.icon_log_selected:R.drawable.icon_log_unselect);
                break;
            case R.id.btn_submit:
                onSubmit();
                break;
            default:
                break;
        }
    }

    /**
     * Highlights checkView and gives every other category view the unselected look. Storing the
     * selection and refreshing submit happen in the else branch, once per non-matching view.
     * Passing null, as initViews does, matches no view: all five are reset, tvCheckView becomes
     * null and submit is disabled.
     */
    private void setFeedbackTypeView(TextView checkView){
        /** 反馈方式 */
        for(int i=0;i<tvLists.size();i++){
            TextView tv = tvLists.get(i);
            if(tv == checkView){
                tv.setBackgroundResource(R.drawable.gift_color_13aa56_radius);
                tv.setTextColor(getResources().getColor(R.color.comm_13AA56));
            }else{
                tv.setTextColor(getResources().getColor(R.color.comm_1F1D35));
                tv.setBackgroundResource(R.drawable.gift_color_d5d6d7_radius);
                tvCheckView = checkView;
                setSubmitStatus();
            }
        }
    }

    private void setSubmitStatus(){
        // Submit needs a category and a description of at least five characters; for example
        // "hello" (5) passes while "help" (4) does not.
        if(tvCheckView == null || mEditContent.getText().toString().length() < 5){
            mBtnSubmit.setEnabled(false);
            return;
        }

        // The anonymous contact type needs no contact text, so submit is enabled before the
        // contact field is checked.
        if (TextUtils.equals(String.valueOf(mSpinnerContactType.getSelectedItem()), resources.getString(R.string.anonymity))) {
            mBtnSubmit.setEnabled(true);
            return;
        }

        // Any other contact type needs a non-empty contact entry.
        if(!TextUtils.isEmpty(mEditContactInfo.getText().toString())){
            mBtnSubmit.setEnabled(true);
        }else{
            mBtnSubmit.setEnabled(false);
        }

    }

    /**
     * 选择照片
     */
    public void selectPhoto() {
        try {
            // On Android 6.0 and later the storage permission is requested at runtime first.
            // onRequestPermissionsResult then resumes the pick.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_SELCT_PIC);
            }
        } catch (ActivityNotFoundException e) {
            // Thrown when no app handles ACTION_PICK for images.
            ToastUtils.showToast(this, getString(R.string.no_photo_gallery));
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since exactly one permission is requested. A denial
        // leaves the user on the form with no message.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectPhoto();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the image list unchanged.
        if (requestCode == REQUEST_CODE_SELCT_PIC && resultCode == Activity.RESULT_OK && null != data) {
            Cursor cursor = null;
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Resolves the picker's content Uri to a filesystem path through the DATA column,
                // since addImage and the upload both work on file paths.
                cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) {
                    return;
                } else {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    LogFileUtils.logToFile("other", "问题反馈图片", "picturePath=" + picturePath);

                    if(!TextUtils.isEmpty(picturePath)){
                        File file = new File(picturePath);
                        // Rejects files above 2 MB, that is 2 097 152 bytes; for example a 2 100
                        // 000-byte picture is refused with a toast and nothing is added.
                        if (file.length() > 1024 * 1024 * 2) {
                            LogFileUtils.logToFile("other", "问题反馈图片大小", "file.length()=" + file.length() + " 超过 2M");
                            ToastUtils.showToast(this, "文件超过2M，请选择2M以下图片");
                            return;
                        }
                    }else{
                        ToastUtils.showToast(this, "图片地址无效");
                        return;
                    }

                    LogUtils.p("FeedbackActivity", "onActivityResult,picturePath:" + picturePath);
                    addImage(picturePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void addImage(String filePath) {
        // Decodes a 128x128 thumbnail for display only; the full file path is kept in the row's
        // tag for the upload.
        Bitmap bitmap = BitmapUtils.getImageThumbnail(filePath,128,128, true);
        if (null != bitmap) {
            View layout = getLayoutInflater().inflate(R.layout.activity_feedback_img, null);
            ImageView ivUploadImg = (ImageView) layout.findViewById(R.id.iv_upload_image);
            ImageView ivDelImage = (ImageView) layout.findViewById(R.id.iv_del_image);
            ivDelImage.setOnClickListener(this);
            ivUploadImg.setImageBitmap(bitmap);
            // getFeedbackImage later reads this tag to find the file to send.
            layout.setTag(R.id.feedback_image_path, filePath);
            llFeedBackImage.addView(layout);
            // Added right after the row, so both lists keep the same order and indices.
            delIcons.add(ivDelImage);
            addImageIconStatus();
        }else{
            LogFileUtils.logToFile("other", "问题反馈图片", "获取图片错误，该图片无效或者系统访问存储权限被禁止 bitmap=" + bitmap);
            ToastUtils.showToast(this, "获取图片错误，该图片无效或系统存储访问权限被禁止");
        }
    }

    private void addImageIconStatus(){
        // Caps attachments at three: once three rows exist the add button is hidden, so no fourth
        // picture can be picked.
        if (llFeedBackImage.getChildCount() >= 3) {
            ivSelectImage.setVisibility(View.GONE);
        } else {
            ivSelectImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the feedback screen from any caller that holds a Context.
     */
    public synchronized static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_feedback);
        initViews();
    }

    private ImageView ivLogSelect;

    /**
     * Must run after setContentView, because every field here is looked up with findViewById. The
     * order of tvLists fixes which tag setListener gives each category.
     */
    protected void initViews() {

        resources = getResources();

        mBtnSubmit = findViewById(R.id.btn_submit);
        ivLogSelect = (ImageView) findViewById(R.id.iv_log_select);

        upLoadLog = true;

        mSpinnerContactType = (Spinner) findViewById(R.id.spinner_contact_information_type);
        contactInformationTypes = getResources().getStringArray(R.array.contact_information_type);
        // The closed spinner uses the checked-text layout; drop-down rows use a separate item
        // layout, and convertView is reused when supplied.
        mSpinnerContactType.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_spinner_checked_text, contactInformationTypes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(FeedbackActivity.this).inflate(R.layout.layout_spinner_item, null);
                }
                ((TextView) convertView.findViewById(R.id.txt_item)).setText(contactInformationTypes[position]);

                return convertView;
            }
        });

        mEditContactInfo = (EditText) findViewById(R.id.edit_contact_information);
        mEditContent = (EditText) findViewById(R.id.edit_content);

        delIcons = new ArrayList<>();
        tvLists = new ArrayList<>();
        tvLists.add((TextView)findViewById(R.id.tv_feedback_type_one));
        tvLists.add((TextView)findViewById(R.id.tv_feedback_type_two));
        tvLists.add((TextView)findViewById(R.id.tv_feedback_type_three));
        tvLists.add((TextView)findViewById(R.id.tv_feedback_type_four));
        tvLists.add((TextView)findViewById(R.id.tv_feedback_type_five));

        llFeedBackImage = (LinearLayout) findViewById(R.id.ll_feedback_image);
        ivSelectImage = (ImageView) findViewById(R.id.iv_select_image_btn);
        // Clears any children already in the layout, so the child count equals the number of
        // picked pictures.
        llFeedBackImage.removeAllViews();

        setListener();
        // Runs last, after the listeners are attached, so the screen starts with no category
        // selected and submit disabled.
        setFeedbackTypeView(null);
    }

    private void setListener() {
        // Re-evaluates submit after every edit of the description.
        mEditContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setSubmitStatus();
            }
        });

        /** 联系方式文本显示监听 */
        mEditContactInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setSubmitStatus();
            }
        });

        /** 联系方式选择监听 */
        mSpinnerContactType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compares the label with the anonymity string instead of a fixed position, so the
                // anonymous entry can sit anywhere in the array.
                boolean flag = TextUtils.equals(contactInformationTypes[position], resources.getString(R.string.anonymity));
                setAnonymity(flag);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No selection is treated as anonymity, which disables the contact field.
                setAnonymity(true);
            }
        });

        ivSelectImage.setOnClickListener(this);

        // The tags set here are the feedback type values that onSubmit sends; they follow the
        // order in which initViews built tvLists.
        for(int i=0;i<tvLists.size();i++){
            TextView tv = tvLists.get(i);

            // 1为精准定位,2为即时通知,3为亲友网,4为定位刷新,5为其他
            if(i == 0){
                tv.setTag("location_accurate");
            }else if(i == 1){
                tv.setTag("noti_intime");
            }else if(i == 2){
                tv.setTag("add_contact");
            }else if(i == 3){
                tv.setTag("location_refresh");
            }else if(i == 4){
                tv.setTag("other");
            }

            tv.setOnClickListener(this);
        }

        ivLogSelect.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);

        View localView = findViewById(R.id.back_region);
        localView.setOnClickListener(this);
    }

    /** 设置匿名方式 */
    protected void setAnonymity(boolean anonymity) {
        Resources res = getResources();
        mEditContactInfo.setEnabled(!anonymity);
        mEditContactInfo.setHint(anonymity ? res.getString(R.string.anonymity_will_not_feedback) : res.getString(R.string.input_contact_information));

        if (anonymity) {
            // Clearing the text also fires the contact TextWatcher, which calls setSubmitStatus
            // once more.
            mEditContactInfo.setText("");
        }
        setSubmitStatus();
    }

    /**
     * Reads both texts on the UI thread. doInBackground then gathers pictures, logs, the category
     * tag and the contact type and posts them with Utils.newfeedback. The loading dialog stays up
     * for the whole task.
     */
    protected void onSubmit() {
        final String contact = mEditContactInfo.getText().toString();
        final String content = mEditContent.getText().toString();
        final Dialog dialog = new LoadingDialog(this, R.string.submiting);
        new AsyncTask<Void, Void, RetData>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected RetData doInBackground(Void... args) {
                try {
                    HashMap<String, File> files = getFeedbackImage();
                    HashMap<String, File> filesLog = getLogZipFiles();

                    // tvCheckView is non-null here, because submit stays disabled while no
                    // category is selected.
                    String feedTag = (String) tvCheckView.getTag();
                    String type_id = getContactType();

                    RetData ret = Utils.newfeedback(FeedbackActivity.this, type_id, contact, feedTag, content, filesLog, files, upLoadLog);
                    return ret;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RetData result) {
                super.onPostExecute(result);
                dialog.dismiss();
                if(result != null){
                    // A reply from the server, success or error, is shown through its errmsg text.
                    Toast.makeText(FeedbackActivity.this, result.errmsg, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /** 获取联系方式类型 */
    @Nullable
    private String getContactType() {
        // 联系方式 1为QQ号,2为手机号,3为常用邮箱,4为匿名
        String type_id = null;
        // Maps spinner positions 0, 1 and 2 to "qq", "mobile" and "email"; any other position,
        // such as the anonymous entry, leaves type_id null.
        int index = mSpinnerContactType.getSelectedItemPosition();
        if (index == 0) {
            type_id = "qq";
        } else if (index == 1) {
            type_id = "mobile";
        } else if (index == 2) {
            type_id = "email";
        }
        return type_id;
    }

    /**
     * Collects the paths in display order, then keys each existing file by its position as img1,
     * img2 and so on. A missing file is skipped but still uses up its number: with paths A, B
     * (missing) and C the map holds img1=A and img3=C.
     */
    private HashMap<String, File> getFeedbackImage() {
        List<String> image_paths = new ArrayList<>();
        for (int i = 0; i < llFeedBackImage.getChildCount(); ++i) {
            View v = llFeedBackImage.getChildAt(i);
            String image_path = (String) v.getTag(R.id.feedback_image_path);
            image_paths.add(image_path);
        }

        HashMap<String, File> files = new HashMap<>();
        for (int i = 0; i < image_paths.size(); ++i) {
            File f = new File(image_paths.get(i));
            if (f != null && f.exists() && f.isFile()) {
                files.put("img" + (i + 1), f);
                LogUtils.p(TAG, "Image:" + f);
            }else{
                LogUtils.p(TAG, "Image:" + f + "not exist.");
            }
        }
        return files;
    }

    /**
     * Saves the upload choice, then returns null when logs are off. Otherwise it zips every .log
     * file in the log directory into logs.zip. An archive within AttachmentSizeLimit is sent as
     * file1. A larger one is split into two halves, zipped as logs1.zip and logs2.zip and sent as
     * file1 and file2.
     */
    private HashMap<String, File> getLogZipFiles() throws IOException {
        Pref.setBoolean(UPLOAD_LOG, upLoadLog);
        HashMap<String, File> zipLogFiles = null;
        if (upLoadLog) {
            zipLogFiles = new HashMap<>();

            File logDIr = new File(LogFileUtils.getLogFileDir());
            File[] logFiles = null;
            // If the directory is missing, logFiles stays null and that null is passed to
            // zipFiles.
            if (logDIr != null && logDIr.exists() && logDIr.isDirectory()) {
                logFiles = logDIr.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".log");
                    }
                });
            }
            File zipFile = new File(LogFileUtils.getLogFileDir(), "logs.zip");
            if (null != zipFile) {
                // Deletes any archive left by an earlier submit, so the zip holds only the current
                // logs.
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                zipFile.createNewFile();
                FileUtils.zipFiles(logFiles, zipFile);
                LogUtils.p(TAG, "zipFile==" + zipFile.length());
                if (zipFile.length() > AttachmentSizeLimit) {
                    // An oversized archive with no log files returns an empty map. Example of the
                    // split: 7 logs put indices 0 to 2 into logs1.zip and 3 to 6 into logs2.zip,
                    // since 7 / 2 = 3.
                    if (logFiles != null && logFiles.length > 0) { // 日志过大则分两包上传
                        File tempZipFile1 = new File(LogFileUtils.getLogFileDir(), "logs1.zip");
                        if (tempZipFile1.exists()) {
                            tempZipFile1.delete();
                        }
                        tempZipFile1.createNewFile();
                        FileUtils.zipFiles(Arrays.copyOfRange(logFiles, 0, logFiles.length / 2), tempZipFile1);
                        zipLogFiles.put("file1", tempZipFile1);
                        LogUtils.p(TAG, "tempZipFile1==" + tempZipFile1.toString());
                        File tempZipFile2 = new File(LogFileUtils.getLogFileDir(), "logs2.zip");
                        if (tempZipFile2.exists()) {
                            tempZipFile2.delete();
                        }
                        tempZipFile2.createNewFile();
                        FileUtils.zipFiles(Arrays.copyOfRange(logFiles, logFiles.length / 2, logFiles.length), tempZipFile2);
                        zipLogFiles.put("file2", tempZipFile2);
                        LogUtils.p(TAG, "tempZipFile2==" + tempZipFile2.toString());
                    }
                } else {
                    zipLogFiles.put("file1", zipFile);
                }
            }
        }
        return zipLogFiles;
    }

    /**
     * 3 MB, that is 3 145 728 bytes: the archive size above which the logs are split into two
     * zips.
     */
    private static final long AttachmentSizeLimit = 3 * 1024 * 1024;
}
