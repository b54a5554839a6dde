/*
 * Shows the chapter covers of one comic book in a list and opens the pages of a chapter. Missing
 * images are fetched over the network and kept in per-language folders on the device. The title
 * image is the entry point: a tap asks the web service for the chapter list when a network is
 * connected, or lists the covers already saved when it is not. Covers go into mainDir, and each
 * cover gets a folder beside it named after it; tapping a cover fetches that chapter's page list
 * and downloads pages into that folder, adding an end page. mainDir and the two base URLs are set
 * once in onActivityCreated; the file arrays are refilled on each listing, and detailDir points at
 * the chapter being fetched.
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

public class HariCharitraFragment extends Fragment {

    private static final String TAG = "HariCharitraFragment";
    private Context context;
    private List<ChapterModel> chapterModels;
    private List<DetailsModel> detailsModels;
    private ImageView title_img;
    private RecyclerView lst;
    private ChapterAdapter adapter;
    /**
     * Book id sent to the chapter service, and also the name of the subfolder of the language
     * directory that holds this book's covers and chapter folders.
     */
    private String bookid = "1";
    /**
     * mainDir holds the cover files plus one folder per chapter, named after the cover's file name
     * without its extension. detailDir is the chapter folder chosen by the latest tap or details
     * reply; the page download task reads it on its worker thread.
     */
    private File mainDir, detailDir;
    /**
     * listFile holds the .png and .jpg covers found in mainDir at the latest listing.
     * existingFiles holds the images found in detailDir.
     */
    private File[] listFile, existingFiles;
    /**
     * Parallel arrays built from the sorted listFile, giving the absolute path and the bare file
     * name at the same index; they are handed to ChapterAdapter.
     */
    private String[] FilePathStrings = null;
    private String[] FileNameStrings = null;
    /**
     * Base URLs to which photo names from the service are appended, cImg for covers and dImg for
     * pages. onActivityCreated picks them by language, and they stay null before that.
     */
    private String cImg, dImg;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept here because getActivity() returns null once the fragment is
        // detached, and some later steps still need a context.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hari_charitra, container, false);
        title_img = v.findViewById(R.id.img_title);
        lst = v.findViewById(R.id.listView1);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        lst.setLayoutManager(layoutManager);
        lst.setItemAnimator(new DefaultItemAnimator());
        // With nested scrolling off, the list takes no part in nested scrolling with an enclosing
        // scrolling parent.
        lst.setNestedScrollingEnabled(false);

        // The "lang" preference, defaulting to "eng", picks the title image, the local book folder
        // and both base URLs. "guj" selects the Gujarati set, and any other value falls back to
        // the English set, exactly as "eng" does.
        if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng")) {
            title_img.setImageResource(R.drawable.hari_charitra_eng);
            mainDir = new File(Constants.engDir, bookid);
            cImg = "https://comics.example/shreeharicharitra/upload/ChapterEnglish/";
            dImg = "https://comics.example/shreeharicharitra/upload/DetailsEnglish/";
        } else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj")) {
            title_img.setImageResource(R.drawable.hari_charitra_guj);
            mainDir = new File(Constants.gujDir, bookid);
            cImg = "https://comics.example/shreeharicharitra/upload/ChapterGujarati/";
            dImg = "https://comics.example/shreeharicharitra/upload/DetailsGujarati/";
        } else {
            title_img.setImageResource(R.drawable.hari_charitra_eng);
            mainDir = new File(Constants.engDir, bookid);
            cImg = "https://comics.example/shreeharicharitra/upload/ChapterEnglish/";
            dImg = "https://comics.example/shreeharicharitra/upload/DetailsEnglish/";
        }

        // Creates the language and book folder up front so later listings and downloads have
        // somewhere to read and write; mkdirs also creates any missing parent folders.
        if (!mainDir.exists()) {
            if (!mainDir.mkdirs()) {
                Log.d("XXX", "Main Created");
            }
        }

        // A tap swaps the title image for the list and then loads chapters. Online, getChapters
        // lists the covers and downloads them if needed. Offline, only the covers already saved
        // are listed, and the not-found dialog appears when there are none.
        title_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                title_img.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                // getChapters takes 1 for English and 0 for Gujarati, and the same three-way test
                // on the language setting as in onActivityCreated maps it to that code.
                if (isNetworkAvailable(context)) {
                    if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng")) {
                        getChapters(1);
                    } else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj")) {
                        getChapters(0);
                    } else {
                        getChapters(1);
                    }
                } else {
                    if (mainDir.isDirectory()) {
                        // Only .png and .jpg files count as covers, so the chapter folders that
                        // sit beside them in mainDir are left out.
                        listFile = mainDir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".png") || name.endsWith(".jpg");
                            }
                        });

                        FilePathStrings = new String[listFile.length];
                        FileNameStrings = new String[listFile.length];

                        // File objects sort by path string, so covers appear in lexicographic name
                        // order: 1.jpg, 10.jpg, 2.jpg rather than numeric order.
                        Arrays.sort(listFile);
                        for (int i = 0; i < listFile.length; i++) {
                            FilePathStrings[i] = listFile[i].getAbsolutePath();
                            FileNameStrings[i] = listFile[i].getName();

                            Log.i("name", FileNameStrings[i] + "--" + FilePathStrings[i]);
                        }
                        // An existing but empty book folder is treated like a missing one.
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
     * Shows an alert whose only action is dismissal. It is used when the service returns no
     * chapters or no pages, and when nothing is saved for offline use.
     */
    private void showChapterNotFound() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setIcon(R.mipmap.ic_launcher);
        adb.setTitle(getActivity().getResources().getString(R.string.app_name));
        adb.setMessage("Chapters Not Found");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    /**
     * Shows a non-cancellable progress dialog and asks the web service for this book's chapter
     * list in the language given by i: 1 is English, 0 is Gujarati, and any other value is
     * English. It then compares the reply with the covers already saved. Retrofit runs these
     * callbacks on the main thread, so they can touch views and dialogs directly. Each path
     * through them dismisses the progress dialog, except the early return when the fragment has no
     * activity.
     */
    private void getChapters(int i) {
        ProgressDialog pDialog = ProgressDialog.show(getActivity(), null, "Downloding Chapter details",
                false, false);
        AppInterface apiService = Constants.getService("https://comics.example/shreeharicharitra/index.php/webservice/")
                .create(AppInterface.class);
        Call<List<ChapterModel>> call;
        if (i == 1) {
            call = apiService.getEngChapters(bookid);
        }else if (i == 0) {
            call = apiService.getGujChapters(bookid);
        }else {
            call = apiService.getEngChapters(bookid);
        }
        call.enqueue(new Callback<List<ChapterModel>>() {
            @Override
            public void onResponse(Call<List<ChapterModel>> call, Response<List<ChapterModel>> response) {
                // The screen was closed or recreated while the call ran, taking its dialog along.
                if (getActivity() == null) return;
                // Retrofit's body() is null for a non-success HTTP status, so that case falls into
                // the not-found branch alongside an empty list.
                Log.d(TAG, "onResponse: "+ response);
                try {
                    pDialog.dismiss();
                    chapterModels = response.body();
                    if (chapterModels == null || chapterModels.size() == 0) {
                        showChapterNotFound();
                    } else {
                        // Relists the saved covers so their number can be compared with the
                        // chapter count from the server.
                        if (mainDir.isDirectory()) {
                            listFile = mainDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".png") || name.endsWith(".jpg");
                                }
                            });

                            FilePathStrings = new String[listFile.length];
                            FileNameStrings = new String[listFile.length];

                            Arrays.sort(listFile);
                            for (int i = 0; i < listFile.length; i++) {
                                FilePathStrings[i] = listFile[i].getAbsolutePath();
                                FileNameStrings[i] = listFile[i].getName();
                            }
                        }

                        // These photo names become the file names that DownloadImages appends to
                        // cImg.
                        String[] photoNames = new String[chapterModels.size()];
                        for (int i = 0; i < chapterModels.size(); i++) {
                            photoNames[i] = chapterModels.get(i).getPhotoName();
                        }

                        // Only the counts are compared, not the names. With 12 chapters and 12
                        // saved covers, the saved files are shown at once; with 11 saved, all 12
                        // are fetched again, and the existing files are overwritten.
                        if (listFile.length != chapterModels.size()) {
                            // The network is checked again here because it may have dropped while
                            // the request ran.
                            if (isNetworkAvailable(getActivity())) {
                                new DownloadImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoNames);
                            } else {
                                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                            }
                        } else if (listFile.length == chapterModels.size()) {
                            adapter = new ChapterAdapter(FilePathStrings, FileNameStrings);
                            lst.setAdapter(adapter);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while handling the reply ends in a toast instead of
                    // propagating out of the callback; the progress dialog was already dismissed
                    // as the first step.
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<ChapterModel>> call, Throwable t) {
                if (getActivity() == null) return;
                t.printStackTrace();
                // isShowing guards the dismissal in case the dialog has already gone.
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Returns true as soon as any network the system reports is in the CONNECTED state. A missing
     * ConnectivityManager or a null array counts as offline. Only the link state is checked, not
     * whether the server answers.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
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
     * Shows one saved cover image per row. Position indexes both arrays, so they must have the
     * same length and order. A tap on a cover derives the chapter id from its file name, then
     * either fetches that chapter's pages online or opens the pages saved on the device.
     */
    public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ImageHolder> {

        private String[] filepath, filename;

        ChapterAdapter(String[] filepath, String[] filename) {
            this.filepath = filepath;
            this.filename = filename;
        }

        class ImageHolder extends RecyclerView.ViewHolder {
            ImageView image;

            ImageHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.img);
            }
        }

        public ImageHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each row inflates raw_chapters and keeps its image view with id img in the holder.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.raw_chapters, viewGroup, false);
            return new ImageHolder(view);
        }

        public void onBindViewHolder(ImageHolder viewHolder, final int position) {
            // Picasso decodes the local file off the main thread, and a new load into a recycled
            // view replaces the request that view had before.
            Picasso.get().load(new File(filepath[position])).into(viewHolder.image);
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chapter id is the file name up to its last dot, so "5.jpg" gives "5".
                    // This is also the name of the folder DownloadImages creates beside the cover,
                    // and the id sent to the details service.
                    String chapterId = filename[position].substring(0, filename[position].lastIndexOf("."));
                    if (isNetworkAvailable(getActivity())) {
                        if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng")) {
                            getDetails(chapterId, 1);
                        } else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj")) {
                            getDetails(chapterId, 0);
                        } else {
                            getDetails(chapterId, 1);
                        }
                    } else {
                        // File joins mainDir and "/5/" into mainDir/5, because java.io.File drops
                        // duplicate and trailing separators.
                        detailDir = new File(mainDir, "/" + chapterId + "/");
                        // Offline, a chapter that was never downloaded still gets an empty folder
                        // here, and so reaches the "Detail Not Found" alert.
                        if (!detailDir.exists()) {
                            detailDir.mkdirs();
                        }
                        if (detailDir.isDirectory()) {
                            existingFiles = detailDir.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".png") || name.endsWith(".jpg");
                                }
                            });
                        }
                        // Offline, any saved image is enough to open the chapter; the exact page
                        // count is checked only in the online path in getDetails.
                        if (existingFiles.length != 0) {
                            // ImageData is initialised with the chapter id and book folder before
                            // the viewer starts, and the same two values go into the intent as
                            // "pos" and the folder path as "dir".
                            new ImageData().initialize(chapterId, mainDir);
                            Intent intent = new Intent(getActivity(), ComicDetailActivity.class);
                            intent.putExtra("pos", chapterId);
                            intent.putExtra("dir", mainDir.toString());
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            adb.setIcon(R.mipmap.ic_launcher);
                            adb.setTitle("Alert");
                            adb.setMessage("Detail Not Found");
                            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            adb.show();
                        }
                    }
                }
            });
        }

        public int getItemCount() {
            // The path array decides the row count; the name array is assumed to match it.
            return filepath.length;
        }
    }

    /**
     * On the thread pool and behind a non-cancellable dialog, downloads each cover named in its
     * parameters from cImg into mainDir. Afterwards it relists mainDir and rebuilds the adapter
     * from whatever arrived. Each downloaded cover also gets an empty chapter folder named after
     * it, ready for its pages.
     */
    class DownloadImages extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("");
            dialog.setMessage("Downloding Chapters..");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        protected String doInBackground(String... params) {
            // The loop bound comes from chapterModels while names come from params, so it relies
            // on params being the photoNames that getChapters built from that same list. Covers
            // are downloaded one after another on a single worker thread.
            for (int i = 0; i < chapterModels.size(); i++) {
                downloadImage(cImg + params[i]);
            }
            return "done";
        }

        /**
         * Streams one URL into a file in mainDir named after the URL's last path segment, in 8 KB
         * chunks. When getContentLength is zero, or -1 because the header is missing, nothing is
         * written and no folder is made. Errors are logged and not rethrown, so one failed cover
         * does not stop the rest.
         */
        private void downloadImage(String fileUrl) {
            Log.i("XXX", fileUrl);
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream output = null;
            File file = null;
            try {
                URL url = new URL(fileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                if (urlConnection.getContentLength() > 0) {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                    // A URL ending in "/5.jpg" gives the file name "5.jpg" and the folder name "5"
                    // below.
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                    file = new File(mainDir, fileName);
                    output = new FileOutputStream(file);
                    String foldername = fileName.substring(0, fileName.lastIndexOf('.'));
                    File mFolder = new File(mainDir, foldername);
                    if (!mFolder.exists()) {
                        if (!mFolder.mkdirs()) {
                            Log.d("XXX", "Chap Created");
                        }
                    }
                    byte[] data = new byte[8192];
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    // The finally block closes whatever is still open on both paths; closing a
                    // stream that is already closed has no effect.
                    output.flush();
                    output.close();
                    inputStream.close();
                }
            } catch (Exception e) {
                // The exception is logged with both its message and its string form, because the
                // message alone may be null.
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

        protected void onPostExecute(String result) {
            // Without an activity the dialog and list belong to a screen that is gone, so nothing
            // is touched.
            if (getActivity() == null) return;
            dialog.dismiss();
            try {
                // Relisting after the downloads shows only the covers that actually arrived,
                // sorted the same way as the offline listing.
                if (mainDir.isDirectory()) {
                    listFile = mainDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".png") || name.endsWith(".jpg");
                        }
                    });
                    FilePathStrings = new String[listFile.length];
                    FileNameStrings = new String[listFile.length];
                    Arrays.sort(listFile);
                    for (int i = 0; i < listFile.length; i++) {
                        FilePathStrings[i] = listFile[i].getAbsolutePath();
                        FileNameStrings[i] = listFile[i].getName();
                    }
                    // The adapter is replaced even when the folder is empty, which leaves an empty
                    // list.
                    adapter = new ChapterAdapter(FilePathStrings, FileNameStrings);
                    lst.setAdapter(adapter);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Mirrors getChapters for one chapter. It asks the service for that chapter's page list,
     * compares its size with the images already in the chapter folder, and then either downloads
     * the pages or opens the viewer. The detailDir set in the reply is the folder
     * DownloadDetailImages writes into. The language code i works as in getChapters.
     */
    private void getDetails(final String chapterId, int i) {
        ProgressDialog pDialog = ProgressDialog.show(getActivity(), null, "Downloding Pictorials Details",
                false, false);
        AppInterface apiService = Constants.getService("https://comics.example/shreeharicharitra/index.php/webservice/")
                .create(AppInterface.class);
        Call<List<DetailsModel>> call;
        if (i == 1) {
            call = apiService.getEngDetails(chapterId);
        }else if (i == 0) {
            call = apiService.getGujDetails(chapterId);
        }else {
            call = apiService.getEngDetails(chapterId);
        }
        call.enqueue(new Callback<List<DetailsModel>>() {
            @Override
            public void onResponse(Call<List<DetailsModel>> call, Response<List<DetailsModel>> response) {
                if (getActivity() == null) return;
                try {
                    pDialog.dismiss();
                    // As with chapters, a null body from a failed HTTP status and an empty page
                    // list both show the not-found dialog.
                    detailsModels = response.body();
                    if (detailsModels == null || detailsModels.size() == 0) {
                        showChapterNotFound();
                    } else {
                        // Creating the chapter folder first ensures the listing below and the
                        // later page downloads have a folder to work in.
                        detailDir = new File(mainDir, "/" + chapterId + "/");
                        if (!detailDir.exists()) {
                            detailDir.mkdirs();
                        }
                        if (detailDir.isDirectory()) {
                            existingFiles = detailDir.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".png") || name.endsWith(".jpg");
                                }
                            });
                        }
                        // With 8 pages from the service, the folder must hold exactly 9 images,
                        // the 8 pages plus a.jpg, before the chapter opens. Any other count, such
                        // as 8 or 10, starts a fresh download of all 8 pages.
                        String[] photoNames = new String[detailsModels.size()];
                        for (int i = 0; i < detailsModels.size(); i++) {
                            photoNames[i] = detailsModels.get(i).getPhotoName();
                        }

                        // the extra file is the end page written after the download
                        if (existingFiles.length != detailsModels.size() + 1) {
                            if (isNetworkAvailable(getActivity())) {
                                new DownloadDetailImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoNames);
                            } else {
                                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                            }
                        } else if (existingFiles.length == detailsModels.size() + 1) {
                            // The viewer opens only from this branch, when the counts already
                            // match; after a download, a second tap is needed.
                            new ImageData().initialize(chapterId, mainDir);
                            Intent intent = new Intent(getActivity(), ComicDetailActivity.class);
                            intent.putExtra("pos", chapterId);
                            intent.putExtra("dir", mainDir.toString());
                            startActivity(intent);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<DetailsModel>> call, Throwable t) {
                if (getActivity() == null) return;
                t.printStackTrace();
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Downloads each page of the chapter into detailDir, then writes the end-page drawable for the
     * current language there as a.jpg. It reports through an alert whether any page download
     * threw. failed is written on the worker thread and read in onPostExecute, and AsyncTask makes
     * those writes visible on the main thread.
     */
    class DownloadDetailImages extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;
        private boolean failed;

        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("");
            dialog.setMessage("Downloding Pictorials..");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        protected String doInBackground(String... params) {
            // As with covers, the bound comes from detailsModels and relies on params being the
            // photoNames built from it.
            for (int i = 0; i < detailsModels.size(); i++) {
                downloadImage(dImg + params[i]);
            }

            // The end page is decoded from resources by language, with any value other than "guj"
            // giving the English page.
            Bitmap bm = null;
            // The kept activity, not getActivity(): a recreated screen has detached this fragment.
            if (new SharedPrefUtil(context).getString("lang", "eng").equals("eng")) {
                bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.eng_end);
            } else if (new SharedPrefUtil(context).getString("lang", "eng").equals("guj")) {
                bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.guj_end);
            } else {
                bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.eng_end);
            }
            String path = detailDir.toString();
            Log.d("path", path);
            OutputStream fOut = null;
            // a.jpg is written whether or not the page downloads succeeded, and it is the extra
            // file the count check in getDetails expects. It is saved as JPEG at quality 100.
            File file = new File(path, "a.jpg");
            try {
                fOut = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                // A failure to write the end page is only printed and does not set failed.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Works like the cover download but writes into detailDir, recreating it if it is gone,
         * and sets failed on any exception. A zero or unknown Content-Length skips the page
         * without setting failed, so the alert can still report success.
         */
        private void downloadImage(String fileUrl) {
            Log.i("XXX", fileUrl);
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream output = null;
            File file = null;
            try {
                URL url = new URL(fileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                if (urlConnection.getContentLength() > 0) {
                    if (!detailDir.exists()) {
                        if (!detailDir.mkdirs()) {
                            Log.d("XXX", "Details Created");
                        }
                    }
                    inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                    // A page URL ending in "/3.jpg" is saved as detailDir/3.jpg.
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                    file = new File(detailDir, fileName);
                    output = new FileOutputStream(file);
                    byte[] data = new byte[8192];
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    output.flush();
                    output.close();
                    inputStream.close();
                }
            } catch (Exception e) {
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
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        /**
         * The message tells whether any download failed. It does not open the chapter. A later tap
         * finds the expected count and opens it. A screen that was closed or recreated meanwhile
         * took its dialogs with it, so nothing is shown then.
         */
        protected void onPostExecute(String result) {
            if (getActivity() == null) return;
            dialog.dismiss();

            // The alert is built on the kept context, which is the same activity as long as
            // getActivity() was not null above.
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setIcon(R.mipmap.ic_launcher);
            adb.setTitle(context.getResources().getString(R.string.app_name));
            // The message depends only on failed, so pages skipped for a zero length still count
            // as a success here.
            adb.setMessage(failed ? "Something wrong, please try again later" : "Pictorials Downloaded Successfully");
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
        }
    }
}
