/*
 * Shows one book's chapter thumbnails and opens a chapter's picture pages, saving images to local
 * folders and reading those folders when there is no network. Tapping the title image starts the
 * flow: online, getChapters fetches the chapter list and compares its size with the image files in
 * mainDir, then either lists them through ChapterAdapter or runs DownloadImages, which saves them
 * and lists the folder again. Tapping a chapter runs getDetails, which checks mainDir/<chapterId>
 * and then either runs DownloadDetailImages or starts ComicDetailActivity. onActivityCreated must
 * set mainDir, cImg and dImg from the language preference before any tap. The fields
 * chapterModels, detailsModels, listFile, detailFiles and chapterDir are shared between the
 * callbacks and the tasks.
 */
package com.miterix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miterix.comic.ComicDetailActivity;
import com.miterix.comic.R;
import com.miterix.models.ChapterModel;
import com.miterix.models.DetailsModel;
import com.miterix.utils.Constants;
import com.miterix.utils.ImageData;
import com.miterix.utils.SharedPrefUtil;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BhaktiMataFragment extends Fragment {

    private static final String TAG = "BhaktiMataFragment";
    /**
     * mainDir is the book folder under the language root, and it holds one image per chapter plus
     * one subfolder per chapter. chapterDir points at the chapter that was opened last, and
     * DownloadDetailImages writes into it.
     */
    private File mainDir, chapterDir;
    private ImageView title_img;
    private RecyclerView lst;
    private Context context;
    /**
     * Set by the chapter response and read later by DownloadImages, which takes its loop bound
     * from this list's size.
     */
    private List<ChapterModel> chapterModels;
    private List<DetailsModel> detailsModels;
    /**
     * Base URLs for chapter thumbnails and detail pages, chosen by language. A photo name is
     * appended to each one.
     */
    private String cImg, dImg;
    private ChapterAdapter adapter;
    /**
     * The latest filtered listings of mainDir and of chapterDir. Their lengths are compared with
     * the server counts to decide whether to download.
     */
    private File[] listFile, detailFiles;
    /**
     * Sent as the book id in the chapter request, and used as the folder name under the language
     * root.
     */
    private String bookid = "4";
    /**
     * Parallel to FileNameStrings, index by index. Both are filled from the same sorted listFile
     * and handed to ChapterAdapter together.
     */
    private String[] FilePathStrings = null;
    private String[] FileNameStrings = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the hosting activity so that DownloadDetailImages can still reach resources and
        // preferences after getActivity() has started returning null.
        this.context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list starts hidden behind the title image. The click handler below swaps which of
        // the two is visible.
        View view = inflater.inflate(R.layout.fragment_bhaktimata, container, false);
        title_img = view.findViewById(R.id.img_title);
        lst = view.findViewById(R.id.listView1);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        lst.setLayoutManager(llm);
        lst.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is turned off, presumably so the list scrolls together with an
        // enclosing layout. That layout is not shown here.
        lst.setNestedScrollingEnabled(false);

        // The "lang" preference is read with "eng" as the default. "guj" selects the Gujarati
        // drawables, folder and URLs, and any other value falls back to the English set, as the
        // else branch shows.
        if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng")) {
            title_img.setImageResource(R.drawable.bhaktimata_eng);
            mainDir = new File(Constants.EngBhaktiDir, bookid);
            cImg = "https://content-host.example/shreeharicharitra/upload/ChapterEnglish/";
            dImg = "https://content-host.example/shreeharicharitra/upload/DetailsEnglish/";
        } else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj")) {
            title_img.setImageResource(R.drawable.bhaktimata_guj);
            mainDir = new File(Constants.GujBhaktiDir, bookid);
            cImg = "https://content-host.example/shreeharicharitra/upload/ChapterGujarati/";
            dImg = "https://content-host.example/shreeharicharitra/upload/DetailsGujarati/";
        } else {
            title_img.setImageResource(R.drawable.bhaktimata_eng);
            mainDir = new File(Constants.EngBhaktiDir, bookid);
            cImg = "https://content-host.example/shreeharicharitra/upload/ChapterEnglish/";
            dImg = "https://content-host.example/shreeharicharitra/upload/DetailsEnglish/";
        }

        // The folder must exist before it can be listed or written to. If mkdirs fails,
        // isDirectory() stays false later, so the offline path shows "Chapters Not Found" and the
        // online path's listing is skipped.
        if (!mainDir.exists()) {
            if (!mainDir.mkdirs())
                Log.d("XXX", "Main Created");
        }

        // Chapters load only when the title is tapped, so each tap fetches or lists them again.
        title_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title_img.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);

                // The language code passed on is 0 for "guj" and 1 for everything else.
                // getChapters maps it to the matching request.
                if (isNetworkAvailable(context)) {
                    if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng"))
                        getChapters(1);
                    else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj"))
                        getChapters(0);
                    else
                        getChapters(1);
                } else {
                    // The offline path shows whatever chapter images are already saved, with no
                    // count check against the server.
                    if (mainDir.isDirectory()) {
                        FilenameFilter filenameFilter = new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                // The same filter appears in each listing: only names ending in
                                // ".png" or ".jpg" count. Chapter subfolders and any other files
                                // are left out.
                                return s.endsWith(".png") || s.endsWith(".jpg");
                            }
                        };

                        // apply the custom file filter
                        listFile = mainDir.listFiles(filenameFilter);
                        FilePathStrings = new String[listFile.length];
                        FileNameStrings = new String[listFile.length];
                        // File order is plain pathname string order, not number order. For
                        // example, "1.png", "10.png" and "2.png" come out in that order, and the
                        // list rows follow it.
                        Arrays.sort(listFile);

                        for (int i = 0; i < listFile.length; i++) {
                            FilePathStrings[i] = listFile[i].getAbsolutePath();
                            FileNameStrings[i] = listFile[i].getName();
                            Log.i("name", FileNameStrings[i] + "--" + FilePathStrings[i]);
                        }
                        // An empty folder gives an empty adapter, so the alert is shown instead.
                        if (FilePathStrings.length != 0) {
                            adapter = new ChapterAdapter(FilePathStrings, FileNameStrings);
                            lst.setAdapter(adapter);
                        } else {
                            showChapterNotFound();
                        }
                    } else {
                        showChapterNotFound();
                    }
                }
            }
        });
    }

    /**
     * Shared by the chapter path and by getDetails when the server returns no detail rows. The
     * alert only informs the user, and OK just closes it.
     */
    private void showChapterNotFound() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage("Chapters Not Found");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    private void getChapters(int lang) {
        // The progress dialog cannot be cancelled, so only the callbacks below close it:
        // onResponse dismisses it directly, and onFailure dismisses it if it is still showing.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Downloding Chapter details", false, false);
        // Builds the service for the webservice base URL. Both getChapters and getDetails use this
        // same base URL.
        AppInterface appInterface = Constants.getService("https://content-host.example/shreeharicharitra/index.php/webservice/").create(AppInterface.class);
        Call<List<ChapterModel>> listCall = null;
        // 1 asks for English chapters, 0 asks for Gujarati chapters, and any other value is
        // treated as English.
        if (lang == 1)
            listCall = appInterface.getEngChapters(bookid);
        else if (lang == 0)
            listCall = appInterface.getGujChapters(bookid);
        else
            listCall = appInterface.getEngChapters(bookid);

        // The call runs asynchronously. Retrofit on Android delivers both callbacks on the main
        // thread, which is why they can touch views and dialogs directly.
        listCall.enqueue(new Callback<List<ChapterModel>>() {
            @Override
            public void onResponse(Call<List<ChapterModel>> call, final Response<List<ChapterModel>> response) {
                // The screen was closed or recreated while the call ran, taking its dialog along.
                if (getActivity() == null) return;
                Log.d(TAG, "onResponse: " + response);
                try {
                    progressDialog.dismiss();
                    // A null body, for example from an error status, falls into the same branch as
                    // an empty list and shows "Chapters Not Found".
                    chapterModels = response.body();
                    if (chapterModels != null && chapterModels.size() != 0) {
                        // This listing refreshes listFile, FilePathStrings and FileNameStrings
                        // before the count check below uses them.
                        if (mainDir.isDirectory()) {
                            FilenameFilter filenameFilter = new FilenameFilter() {
                                @Override
                                public boolean accept(File file, String s) {
                                    return s.endsWith(".png") || s.endsWith(".jpg");
                                }
                            };

                            // apply the custom file filter
                            listFile = mainDir.listFiles(filenameFilter);
                            FilePathStrings = new String[listFile.length];
                            FileNameStrings = new String[listFile.length];
                            Arrays.sort(listFile);

                            for (int i = 0; i < listFile.length; i++) {
                                FilePathStrings[i] = listFile[i].getAbsolutePath();
                                FileNameStrings[i] = listFile[i].getName();
                            }
                        }

                        // The photo names are copied in server order. DownloadImages receives them
                        // as its varargs and appends each one to cImg.
                        String[] photoNames = new String[chapterModels.size()];
                        for (int j = 0; j < chapterModels.size(); j++) {
                            photoNames[j] = chapterModels.get(j).getPhotoName();
                        }

                        // Only counts are compared, not names. With 12 chapters, 12 image files of
                        // any names show the list directly. With 11 files, all 12 are downloaded
                        // again and existing files are overwritten. If listFile was never set, the
                        // exception handler below shows a toast.
                        if (listFile.length != chapterModels.size()) {
                            if (isNetworkAvailable(getActivity())) {
                                // The thread pool executor lets this download run alongside other
                                // tasks instead of waiting in the serial queue.
                                new DownloadImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoNames);
                            } else {
                                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                            }
                        } else if (listFile.length == chapterModels.size()) {
                            adapter = new ChapterAdapter(FilePathStrings, FileNameStrings);
                            lst.setAdapter(adapter);
                        }
                    } else {
                        showChapterNotFound();
                    }
                } catch (Exception c) {
                    c.printStackTrace();
                    Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<ChapterModel>> call, Throwable t) {
                // The same detach guard as in onResponse: the activity and its dialog are gone, so
                // nothing is shown.
                if (getActivity() == null) return;
                t.printStackTrace();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when the service is
     * unavailable, when there are no networks, or when none is connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
            return false;
        else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo anInfo : info) {
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Shows one row per saved chapter image. Tapping a row opens that chapter, and the chapter id
     * comes from the tapped image's file name.
     */
    public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ImageHolder> {
        private String[] filepath, filename;

        /**
         * The two arrays must have the same length and order, because position indexes both of
         * them.
         */
        ChapterAdapter(String[] filepath, String[] filename) {
            this.filepath = filepath;
            this.filename = filename;
        }

        @NonNull
        @Override
        public ChapterAdapter.ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is inflated from raw_chapters, which holds the single ImageView that
            // ImageHolder looks up.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_chapters, parent, false);
            return new ChapterAdapter.ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChapterAdapter.ImageHolder holder, final int position) {

            // Picasso decodes the local file off the main thread and fills the row's image when it
            // is ready.
            Picasso.get().load(new File(filepath[position])).into(holder.image);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The chapter id is the file name without its extension. For example, "7.jpg"
                    // gives "7", which names both the subfolder mainDir/7 and the detail request.
                    // The filter guarantees a dot, so lastIndexOf never returns -1 here.
                    String chapterId = filename[position].substring(0, filename[position].lastIndexOf("."));

                    // Online, getDetails checks against the server count and downloads if needed.
                    // Offline, the folder is used as it is.
                    if (isNetworkAvailable(getActivity())) {
                        if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng"))
                            getDetails(chapterId, 1);
                        else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj"))
                            getDetails(chapterId, 0);
                        else
                            getDetails(chapterId, 1);
                    } else {
                        // chapterDir is a shared field. DownloadDetailImages writes into whatever
                        // chapterDir points to when it runs, so chapterDir must name the chapter
                        // folder before that task starts.
                        chapterDir = new File(mainDir, "/" + chapterId + "/");
                        if (!chapterDir.exists()) {
                            chapterDir.mkdirs();
                        }
                        if (chapterDir.isDirectory()) {
                            // apply the custom file filter

                            FilenameFilter filenameFilter = new FilenameFilter() {
                                @Override
                                public boolean accept(File file, String s) {
                                    return s.endsWith(".png") || s.endsWith(".jpg");
                                }
                            };

                            // The chapter folder is listed with the same filter, so the end page
                            // "a.jpg" counts as one of the files.
                            detailFiles = chapterDir.listFiles(filenameFilter);
                        }
                        // detailFiles is refreshed only when chapterDir is a directory; otherwise
                        // it keeps the last listing. Offline, any single image in the folder is
                        // enough to open the chapter. Online, getDetails requires the full count.
                        if (detailFiles.length != 0) {
                            // This is the same launch as in getDetails: the viewer receives the
                            // chapter id as "pos" and the book folder as "dir".
                            new ImageData().initialize(chapterId, mainDir);
                            Intent intent = new Intent(getActivity(), ComicDetailActivity.class);
                            intent.putExtra("pos", chapterId);
                            intent.putExtra("dir", mainDir.toString());
                            startActivity(intent);
                        } else {
                            // The folder is empty, meaning this chapter was never downloaded while
                            // online.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                            alertDialogBuilder.setTitle("Alert");
                            alertDialogBuilder.setMessage("Detail Not Found");
                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialogBuilder.show();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is the number of saved chapter image files.
            return filepath.length;
        }

        class ImageHolder extends RecyclerView.ViewHolder {
            ImageView image;

            ImageHolder(View itemView) {
                super(itemView);
                // R.id.img in raw_chapters is the only view a row binds.
                image = itemView.findViewById(R.id.img);
            }
        }
    }

    /**
     * Fetches the detail rows for one chapter, then either downloads its pages or opens the viewer
     * when the folder already holds them all. The chapterId is final because the callback reads it
     * later.
     */
    private void getDetails(final String chapterId, int lang) {
        // The dialog cannot be cancelled, and it is closed by onResponse or onFailure.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Downloding Pictorials Details", false, false);
        AppInterface appInterface = Constants.getService("https://content-host.example/shreeharicharitra/index.php/webservice/").create(AppInterface.class);
        Call<List<DetailsModel>> listCall = null;
        // 1 requests English details, 0 requests Gujarati details, and any other value is treated
        // as English.
        if (lang == 1)
            listCall = appInterface.getEngDetails(chapterId);
        else if (lang == 0)
            listCall = appInterface.getGujDetails(chapterId);
        else
            listCall = appInterface.getEngDetails(chapterId);
        listCall.enqueue(new Callback<List<DetailsModel>>() {
            @Override
            public void onResponse(Call<List<DetailsModel>> call, Response<List<DetailsModel>> response) {
                if (getActivity() == null) return;
                try {
                    progressDialog.dismiss();
                    // The shared detailsModels is what DownloadDetailImages reads for its loop
                    // bound, so it has to be set before that task starts.
                    detailsModels = response.body();
                    // A null or empty body shows the same "Chapters Not Found" alert as the
                    // chapter path.
                    if (detailsModels != null && detailsModels.size() != 0) {
                        // Sets the shared chapterDir before DownloadDetailImages starts, since that
                        // task writes into chapterDir.
                        chapterDir = new File(mainDir, "/" + chapterId + "/");
                        if (!chapterDir.exists()) {
                            chapterDir.mkdirs();
                        }
                        if (chapterDir.isDirectory()) {
                            // apply the custom file filter

                            FilenameFilter filenameFilter = new FilenameFilter() {
                                @Override
                                public boolean accept(File file, String s) {
                                    return s.endsWith(".png") || s.endsWith(".jpg");
                                }
                            };

                            detailFiles = chapterDir.listFiles(filenameFilter);
                        }

                        // The names are kept in server order and are appended to dImg by the
                        // download task.
                        String[] photoNames = new String[detailsModels.size()];
                        for (int k = 0; k < detailsModels.size(); k++) {
                            photoNames[k] = detailsModels.get(k).getPhotoName();
                        }

                        // the extra file is the end page written after downloading
                        if (detailFiles.length != (detailsModels.size() + 1)) {
                            if (isNetworkAvailable(getActivity())) {
                                // All pages are fetched again, not only the missing ones, and
                                // a.jpg is rewritten. The viewer does not open afterwards: a
                                // second tap passes the count check.
                                new DownloadDetailImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoNames);
                            } else {
                                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                            }
                        } else if (detailFiles.length == (detailsModels.size() + 1)) {
                            // Called with the chapter id and book folder just before
                            // ComicDetailActivity starts, which receives the same two values as
                            // extras.
                            new ImageData().initialize(chapterId, mainDir);
                            Intent intent = new Intent(getActivity(), ComicDetailActivity.class);
                            intent.putExtra("pos", chapterId);
                            intent.putExtra("dir", mainDir.toString());
                            startActivity(intent);
                        }
                    } else {
                        showChapterNotFound();
                    }
                } catch (Exception c) {
                    c.printStackTrace();
                    Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<DetailsModel>> call, Throwable t) {
                if (getActivity() == null) return;
                t.printStackTrace();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Downloads the chapter thumbnails into mainDir on a background thread, then lists the folder
     * again and shows it in the list. It runs under an uncancellable dialog.
     */
    class DownloadImages extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so the dialog is shown before any download
            // starts.
            this.dialog = new ProgressDialog(getActivity());
            this.dialog.setTitle("");
            this.dialog.setMessage("Downloding Chapters..");
            this.dialog.setIndeterminate(true);
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... photoNames) {
            // The bound is chapterModels.size(), which equals photoNames.length because that
            // array was built from the same list.
            for (int j = 0; j < chapterModels.size(); j++) {
                // Each URL is the language base plus the server's photo name, for example cImg
                // followed by "5.png". The downloads run one after another on this thread.
                downloadImage(cImg + photoNames[j]);
            }
            return "done";
        }

        private void downloadImage(String urlStr) {
            Log.i("XXX", urlStr);
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream output = null;
            File file = null;
            try {
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                // The file is written only when the server reports a positive length. An unknown
                // length (-1) or 0 skips the file, so the count check later sees it as missing.
                if (urlConnection.getContentLength() > 0) {

                    // Stream for reading the downloaded data
                    inputStream = new BufferedInputStream(
                            urlConnection.getInputStream(), 8192);

                    // The saved name is the URL's last path segment, for example
                    // ".../ChapterEnglish/5.png" gives "5.png" in mainDir.
                    String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
                    file = new File(mainDir, filename);
                    output = new FileOutputStream(file);
                    // The base name, "5" in the example, also names the chapter's subfolder. This
                    // is the same mainDir/5 that chapterDir points to when row "5.png" is opened.
                    String detName = filename.substring(0, filename.lastIndexOf('.'));
                    File dir = new File(mainDir, detName);
                    if (!dir.exists()) {
                        if (!dir.mkdirs())
                            Log.d("XXX", "Chap Created");
                    }

                    // Declare the bytes and the length
                    byte data[] = new byte[8192];
                    int length;

                    // Write the data from the inputstream to the file
                    while ((length = inputStream.read(data)) != -1) {
                        output.write(data, 0, length);
                    }

                    // Close the connection and the Input/Output streams
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    output.flush();
                    output.close();
                    inputStream.close();
                }
            } catch (Exception e) {
                // Any failure is logged and the loop continues with the next name, so a single bad
                // image does not stop the other downloads.
                Log.e("XXX", e.getMessage() + " --- " + e.toString());
                // A download that broke partway leaves no file; the count check fetches it again.
                if (file != null) {
                    file.delete();
                }
            } finally {
                try {
                    if (output != null) output.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // If the fragment was detached during the download, nothing is shown. The saved files
            // stay on disk and the next tap lists them.
            if (getActivity() == null) return;
            dialog.dismiss();
            try {
                // The whole folder is listed again, including any older files. A partial download
                // still shows whatever was saved.
                if (mainDir.isDirectory()) {
                    FilenameFilter filenameFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return s.endsWith(".png") || s.endsWith(".jpg");
                        }
                    };

                    // apply the custom file filter
                    listFile = mainDir.listFiles(filenameFilter);
                    FilePathStrings = new String[listFile.length];
                    FileNameStrings = new String[listFile.length];
                    Arrays.sort(listFile);

                    for (int i = 0; i < listFile.length; i++) {
                        FilePathStrings[i] = listFile[i].getAbsolutePath();
                        FileNameStrings[i] = listFile[i].getName();
                    }
                    adapter = new ChapterAdapter(FilePathStrings, FileNameStrings);
                    lst.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads every detail image of one chapter into chapterDir, then writes the end page into
     * the same folder.
     */
    class DownloadDetailImages extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;
        /**
         * Set on the worker thread and read in onPostExecute. AsyncTask makes writes from
         * doInBackground visible to onPostExecute. Only exceptions set this flag: a skipped
         * zero-length response leaves it false.
         */
        private boolean failed;

        @Override
        protected void onPreExecute() {
            this.dialog = new ProgressDialog(getActivity());
            this.dialog.setTitle("");
            this.dialog.setMessage("Downloding Pictorials..");
            this.dialog.setIndeterminate(true);
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... photoNames) {
            // The bound matches photoNames.length because that array was built from detailsModels
            // in getDetails.
            for (int j = 0; j < detailsModels.size(); j++) {
                // Pages are saved in chapterDir under their URL's last path segment, one after
                // another.
                downloadImage(dImg + photoNames[j]);
            }
            // The end page is chosen by the same language rule: "guj" picks the Gujarati drawable,
            // and any other value picks the English one.
            Bitmap bitmaps;
            // The kept activity, not getActivity(): a recreated screen has detached this fragment.
            if (new SharedPrefUtil(context).getString("lang", "eng").equals("eng"))
                bitmaps = BitmapFactory.decodeResource(context.getResources(), R.drawable.brahm_eng_end);
            else if (new SharedPrefUtil(context).getString("lang", "eng").equals("guj"))
                bitmaps = BitmapFactory.decodeResource(context.getResources(), R.drawable.brahm_guj_end);
            else
                bitmaps = BitmapFactory.decodeResource(context.getResources(), R.drawable.brahm_eng_end);

            // chapterDir was set by getDetails to mainDir/<chapterId> before this task was started.
            String path = chapterDir.toString();
            Log.d("path", path);
            // "a.jpg" passes the image filter, and it is the extra file in the size() + 1 count
            // check.
            File file = new File(path, "a.jpg");
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // Written at JPEG quality 100. This happens even when page downloads failed, so
                // the count check still decides whether the chapter is complete.
                bitmaps.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The return value is not used. onPostExecute relies on failed to choose its message.
            return null;
        }

        private void downloadImage(String urlStr) {
            Log.i("XXX", urlStr);
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream output = null;
            File file = null;
            try {
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                // The folder is created here as well, in case it was removed after getDetails made
                // it.
                if (urlConnection.getContentLength() > 0) {
                    if (!chapterDir.exists()) {
                        if (!chapterDir.mkdirs())
                            Log.d("XXX", "Details Created");
                    }

                    // Stream for reading the downloaded data
                    inputStream = new BufferedInputStream(
                            urlConnection.getInputStream(), 8192);
                    String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
                    file = new File(chapterDir, filename);
                    output = new FileOutputStream(file);

                    // Declare the bytes and the length
                    byte data[] = new byte[8192];
                    int length;

                    // Write the data from the inputstream to the file
                    while ((length = inputStream.read(data)) != -1) {
                        output.write(data, 0, length);
                    }

                    // Close the connection and the Input/Output streams
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    output.flush();
                    output.close();
                    inputStream.close();
                }
            } catch (Exception e) {
                // The exception is logged, any partial file is deleted, and failed is set so the
                // final alert reports the error. The loop goes on with the other pages.
                Log.e("XXX", e.getMessage() + " --- " + e.toString());
                // A download that broke partway leaves no file; the count check fetches it again.
                if (file != null) {
                    file.delete();
                }
                failed = true;
            } finally {
                try {
                    if (output != null) output.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                // The connection is released on every path, as in DownloadImages.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // A screen that was closed or recreated meanwhile took its dialogs with it.
            if (getActivity() == null) return;
            dialog.dismiss();
            // The alert is built on the kept activity context, which onCreate stored.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setTitle(context.getResources().getString(R.string.app_name));
            // The alert only reports the result. It does not open the chapter: the user taps the
            // row again, and getDetails then finds the full count.
            alertDialogBuilder.setMessage(failed ? "Something wrong, please try again later" : "Pictorials Downloaded Successfully");
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.show();
        }
    }
}
