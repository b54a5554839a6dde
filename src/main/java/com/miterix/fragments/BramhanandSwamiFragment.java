/*
 * Shows one book's chapters as a list of cover images and opens a chapter's pictorial pages,
 * downloading covers and pages into local folders when online and reading those folders when
 * offline. The saved "lang" preference picks the title image, the storage folder under Constants
 * and the two base URLs. Tapping the title hides it and loads chapters through getChapters, or
 * from disk when no network is connected. getChapters compares the service's chapter list with the
 * cover files on disk and, if the counts differ, runs DownloadImages, which saves the covers and
 * rebuilds the list; tapping a cover calls getDetails, whose count check either runs
 * DownloadDetailImages or opens ComicDetailActivity. Callbacks and tasks share fields: a response
 * must set chapterModels or detailsModels before its download task reads them, and chapterDir must
 * point at the tapped chapter's folder.
 */
package com.miterix.fragments;

import android.annotation.SuppressLint;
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

/**
 * The host activity calls the lifecycle methods in order: onCreate stores the activity as context,
 * onCreateView finds the title image and the list, and onActivityCreated configures them, so the
 * click handler set last can use all three.
 */
public class BramhanandSwamiFragment extends Fragment {

    private ImageView title_img;
    private RecyclerView recyclerView;
    private Context context;
    private ChapterAdapter adapter;
    /**
     * Set by the latest getDetails response and read by DownloadDetailImages for its loop bound;
     * it stays null until a detail call returns a body.
     */
    private List<DetailsModel> detailsModels;
    /**
     * mainDir holds one cover file per chapter plus one folder per chapter named after the cover
     * without its extension; chapterDir is that folder for the chapter last tapped and holds its
     * page images and the end image a.jpg.
     */
    private File mainDir, chapterDir;
    /**
     * bookid is sent to the chapter service and names the book's folder under the language folder,
     * e.g. EngBramhaDir/2; chapterUrl and detailUrl are bases that photo names are appended to.
     */
    private String bookid = "2", detailUrl, chapterUrl;
    /**
     * files is the last listing of cover images in mainDir and subFiles the last listing of
     * chapterDir; each listing reassigns them, and their lengths are compared with server counts.
     */
    private File[] files, subFiles;
    /**
     * Parallel arrays built from the sorted files: index i in each refers to the same cover, and
     * ChapterAdapter takes both.
     */
    private String[] FilePathStrings = null;
    private String[] FileNameStrings = null;
    /**
     * Set by the latest chapter response; DownloadImages reads its size as the loop bound.
     */
    private List<ChapterModel> chapterModels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once and later used by isNetworkAvailable, the detail task's end image and its
        // result dialog.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bramhanand_swami, container, false);
        title_img = view.findViewById(R.id.img_title);
        recyclerView = view.findViewById(R.id.listView1);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        // Any value other than "guj", including the default "eng" when the key is absent, selects
        // English: the last branch repeats the first.
        if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng")) {
            title_img.setImageResource(R.drawable.brahm_eng);
            mainDir = new File(Constants.EngBramhaDir, bookid);
            chapterUrl = "https://content.example/shreeharicharitra/upload/ChapterEnglish/";
            detailUrl = "https://content.example/shreeharicharitra/upload/DetailsEnglish/";
        } else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj")) {
            title_img.setImageResource(R.drawable.brahm_guj);
            mainDir = new File(Constants.GujBramhaDir, bookid);
            chapterUrl = "https://content.example/shreeharicharitra/upload/ChapterGujarati/";
            detailUrl = "https://content.example/shreeharicharitra/upload/DetailsGujarati/";
        } else {
            title_img.setImageResource(R.drawable.brahm_eng);
            mainDir = new File(Constants.EngBramhaDir, bookid);
            chapterUrl = "https://content.example/shreeharicharitra/upload/ChapterEnglish/";
            detailUrl = "https://content.example/shreeharicharitra/upload/DetailsEnglish/";
        }
        // Creates the book folder so listings and downloads find a directory; if mkdirs fails,
        // mainDir.isDirectory() stays false and the offline path shows the not-found dialog.
        if (!mainDir.exists()) {
            if (!mainDir.mkdirs()) {
                Log.d("XXX", "Main Created");
            }
        }
        // Nothing loads until the title image is tapped; the tap hides the image, shows the list,
        // then asks the service when any network is connected, or lists covers already on disk.
        title_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                title_img.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                if (isNetworkAvailable(context)) {
                    if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng")) {
                        // 1 asks getChapters for the English list and 0 for the Gujarati one. The
                        // language is read again at tap time, so a later change affects the
                        // request, while mainDir and the URLs keep the values chosen above.
                        getChapters(1);
                    } else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj")) {
                        getChapters(0);
                    } else {
                        getChapters(1);
                    }
                } else {
                    if (mainDir.isDirectory()) {
                        // Only names ending in lower-case .png or .jpg count, so the chapter
                        // folders beside the covers are skipped; every listing below uses the same
                        // filter.
                        files = mainDir.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".png") || name.endsWith(".jpg");
                            }
                        });
                        FilePathStrings = new String[files.length];
                        FileNameStrings = new String[files.length];

                        // Order is by path string, so 10.jpg comes before 2.jpg; the list shows
                        // covers in this order, not in server order.
                        Arrays.sort(files);

                        for (int i = 0; i < files.length; i++) {
                            FilePathStrings[i] = files[i].getAbsolutePath();
                            FileNameStrings[i] = files[i].getName();
                            Log.i("name", FileNameStrings[i] + "--" + FilePathStrings[i]);
                        }
                        // An existing but empty folder shows the same dialog as a missing one.
                        if (FilePathStrings.length != 0) {
                            adapter = new ChapterAdapter(FilePathStrings, FileNameStrings);
                            recyclerView.setAdapter(adapter);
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
     * Shown when the service returns no chapters or no details, or when offline with no saved
     * covers; OK only dismisses it.
     */
    private void showChapterNotFound() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(getActivity().getResources().getString(R.string.app_name));
        alertDialog.setMessage("Chapters Not Found");
        alertDialog.setPositiveButton("OK", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows one cover per file path and turns a tapped cover's file name into the chapter id used
     * for its folder and the detail request.
     */
    public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ImageHolder> {
        private String[] filepath;
        private String[] filename;

        /**
         * Both arrays are stored as given and must have the same length, since getItemCount uses
         * filepath while a tap indexes filename.
         */
        ChapterAdapter(String[] filepath, String[] filename) {
            this.filepath = filepath;
            this.filename = filename;
        }

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.raw_chapters, viewGroup, false);
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder viewHolder, final int i) {
            Picasso.get().load(new File(filepath[i])).into(viewHolder.image);
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Strips the extension: 7.png gives chapter id 7, matching the folder
                    // DownloadImages made beside that cover.
                    String chapterid = filename[i].substring(0, filename[i].lastIndexOf("."));
                    // Online, getDetails decides whether pages must be fetched; offline, the pages
                    // already in the chapter folder decide.
                    if (isNetworkAvailable(getActivity())) {
                        if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng")) {
                            getDetails(chapterid, 1);
                        } else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj")) {
                            getDetails(chapterid, 0);
                        } else {
                            getDetails(chapterid, 1);
                        }
                    } else {

                        // Points the shared chapterDir at this chapter, the same way getDetails
                        // sets it.
                        chapterDir = new File(mainDir, "/" + chapterid + "/");
                        if (!chapterDir.exists()) {
                            chapterDir.mkdirs();
                        }
                        if (chapterDir.isDirectory()) {
                            subFiles = chapterDir.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".png") || name.endsWith(".jpg");
                                }
                            });
                        }

                        // Offline, any saved page, even one, opens the viewer, whereas the online
                        // path requires the full count.
                        if (subFiles.length != 0) {
                            // ImageData gets the chapter id and book folder before the viewer
                            // starts, and the intent carries the same two values as extras pos and
                            // dir.
                            new ImageData().initialize(chapterid, mainDir);
                            Intent intent = new Intent(getActivity(), ComicDetailActivity.class);
                            intent.putExtra("pos", chapterid);
                            intent.putExtra("dir", mainDir.toString());
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setIcon(R.mipmap.ic_launcher);
                            alertDialog.setTitle("Alert");
                            alertDialog.setMessage("Detail Not Found");
                            alertDialog.setPositiveButton("OK", new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filepath.length;
        }

        /**
         * Holds the single image view from raw_chapters that shows a cover and takes the tap.
         */
        class ImageHolder extends RecyclerView.ViewHolder {
            ImageView image;

            ImageHolder(View view) {
                super(view);
                image = view.findViewById(R.id.img);
            }
        }
    }

    /**
     * Fetches the chapter list for bookid; i is 1 for English and 0 for Gujarati, and any other
     * value falls back to English. A progress dialog that cannot be cancelled stays up until the
     * response or failure arrives.
     */
    private void getChapters(int i) {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Downloding Chapter details", false, false);
        // The Retrofit service is built for each call from the webservice base URL.
        AppInterface apiInterface = Constants.getService("https://content.example/shreeharicharitra/index.php/webservice/").create(AppInterface.class);
        Call<List<ChapterModel>> call = null;
        if (i == 1) {
            call = apiInterface.getEngChapters(bookid);
        } else if (i == 0) {
            call = apiInterface.getGujChapters(bookid);
        } else {
            call = apiInterface.getEngChapters(bookid);
        }
        call.enqueue(new Callback<List<ChapterModel>>() {
            @Override
            public void onResponse(Call<List<ChapterModel>> call, Response<List<ChapterModel>> response) {
                // The screen was closed or recreated while the call ran, taking its dialog along.
                if (getActivity() == null) return;
                try {
                    dialog.dismiss();
                    chapterModels = response.body();
                    // Retrofit gives a null body for an unsuccessful response, which is treated
                    // like an empty list.
                    if (chapterModels != null && chapterModels.size() != 0) {
                        // Lists covers already on disk so their count can be compared with the
                        // server list.
                        if (mainDir.isDirectory()) {
                            files = mainDir.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".png") || name.endsWith(".jpg");
                                }
                            });
                            FilePathStrings = new String[files.length];
                            FileNameStrings = new String[files.length];

                            Arrays.sort(files);

                            for (int i = 0; i < files.length; i++) {
                                FilePathStrings[i] = files[i].getAbsolutePath();
                                FileNameStrings[i] = files[i].getName();
                            }
                        }
                        // photoNames keeps the server order and is handed to DownloadImages, which
                        // appends each name to chapterUrl.
                        String[] photoNames = new String[chapterModels.size()];
                        for (int i = 0; i < chapterModels.size(); i++) {
                            photoNames[i] = chapterModels.get(i).getPhotoName();
                        }
                        // Any difference in count, more or fewer files on disk, downloads every
                        // cover again; e.g. 20 chapters with 18 saved covers fetches all 20,
                        // overwriting the 18. Equal counts show the saved covers without comparing
                        // names.
                        if (files.length != chapterModels.size()) {
                            if (isNetworkAvailable(getActivity())) {
                                new DownloadImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoNames);
                            } else {
                                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                            }
                        } else if (files.length == chapterModels.size()) {
                            adapter = new ChapterAdapter(FilePathStrings, FileNameStrings);
                            recyclerView.setAdapter(adapter);
                        }
                    } else {
                        showChapterNotFound();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<ChapterModel>> call, Throwable t) {
                if (getActivity() == null) return;
                t.printStackTrace();
                // The dialog may already be gone, so it is only dismissed while it is still
                // showing.
                if (dialog.isShowing()) dialog.dismiss();
                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true as soon as any network, not only the active one, is in the CONNECTED state; a
     * missing connectivity service or a null list counts as offline.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
            return false;
        else {
            @SuppressLint("MissingPermission") final NetworkInfo[] activeNetwork = connectivity.getAllNetworkInfo();
            if (activeNetwork != null) {
                for (NetworkInfo nwInfo : activeNetwork) {
                    if (nwInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Downloads every chapter cover into mainDir under a progress dialog, then rebuilds the list
     * from what is on disk.
     */
    class DownloadImages extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        /**
         * Runs on the main thread before the background work; the dialog cannot be cancelled, so
         * the user waits for all downloads.
         */
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("");
            dialog.setMessage("Downloding Chapters..");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... photoNames) {
            // Downloads run one after another on one worker thread; a failed cover is logged and
            // the loop goes on to the next name.
            for (int i = 0; i < chapterModels.size(); i++) {
                downloadImage(chapterUrl + photoNames[i]);
            }
            return "done";
        }

        /**
         * Saves one image into mainDir under the last path segment of the URL and makes that
         * chapter's page folder beside it.
         */
        private void downloadImage(String imgpath) {
            Log.i("XXX", imgpath);
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream output = null;
            File file = null;
            try {
                URL url = new URL(imgpath);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                int fileLength = urlConnection.getContentLength();
                // A zero or unknown (-1) content length writes nothing, so that cover stays
                // missing and the next count check differs again.
                if (fileLength > 0) {
                    in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                    // chapterUrl followed by 5.jpg gives file name 5.jpg, saved as mainDir/5.jpg
                    // with folder mainDir/5.
                    String fileName = imgpath.substring(imgpath.lastIndexOf("/") + 1);
                    file = new File(mainDir, fileName);
                    output = new FileOutputStream(file);

                    // If the name has no dot, this throws. The catch below logs it and drops the
                    // file, so the loop moves on to the next name.
                    String folderName = fileName.substring(0, fileName.lastIndexOf('.'));

                    File folder = new File(mainDir, folderName);
                    if (!folder.exists()) {
                        if (!folder.mkdirs()) {
                            Log.d("XXX", "Chap Created");
                        }
                    }

                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    byte data[] = new byte[8192];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    output.flush();
                    output.close();
                    in.close();
                }
            } catch (Exception e) {
                Log.e("XXX", e.getMessage() + " --- " + e.toString());
                // A download that broke partway leaves no file; the count check fetches it again.
                if (file != null) {
                    file.delete();
                }
            } finally {
                // Closing again here covers paths that threw before the close calls above; closing
                // an already closed stream has no effect.
                try {
                    if (output != null) output.close();
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        /**
         * Runs on the main thread; if the fragment has left its activity, it returns before
         * touching the dialog or the views.
         */
        protected void onPostExecute(String res) {
            if (getActivity() == null) return;
            dialog.dismiss();
            try {
                // The adapter is built from files on disk, so covers that failed to download are
                // absent from the list rather than shown empty.
                if (mainDir.isDirectory()) {
                    files = mainDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".png") || name.endsWith(".jpg");
                        }
                    });
                    FilePathStrings = new String[files.length];
                    FileNameStrings = new String[files.length];
                    Arrays.sort(files);
                    for (int i = 0; i < files.length; i++) {
                        FilePathStrings[i] = files[i].getAbsolutePath();
                        FileNameStrings[i] = files[i].getName();
                    }
                    adapter = new ChapterAdapter(FilePathStrings, FileNameStrings);
                    recyclerView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the page list for one chapter, with the language code i working as in getChapters,
     * then either downloads the pages or opens the viewer, depending on how many images the
     * chapter folder already holds.
     */
    private void getDetails(String chapterid, int i) {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Downloding Pictorials Details", false, false);
        AppInterface apiInterface = Constants.getService("https://content.example/shreeharicharitra/index.php/webservice/").create(AppInterface.class);
        Call<List<DetailsModel>> call = null;
        if (i == 1) {
            call = apiInterface.getEngDetails(chapterid);
        } else if (i == 0) {
            call = apiInterface.getGujDetails(chapterid);
        } else {
            call = apiInterface.getEngDetails(chapterid);
        }
        call.enqueue(new Callback<List<DetailsModel>>() {
            @Override
            public void onResponse(Call<List<DetailsModel>> call, Response<List<DetailsModel>> response) {
                if (getActivity() == null) return;
                try {
                    dialog.dismiss();
                    detailsModels = response.body();
                    if (detailsModels != null && detailsModels.size() != 0) {
                        // Makes sure the chapter folder exists before listing it;
                        // DownloadDetailImages later writes into this same chapterDir.
                        chapterDir = new File(mainDir, "/" + chapterid + "/");
                        if (!chapterDir.exists()) {
                            chapterDir.mkdirs();
                        }
                        if (chapterDir.isDirectory()) {
                            subFiles = chapterDir.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".png") || name.endsWith(".jpg");
                                }
                            });
                        }
                        // photoNames follows the server order, and the task appends each name to
                        // detailUrl.
                        String[] photoNames = new String[detailsModels.size()];
                        for (int k = 0; k < detailsModels.size(); k++) {
                            photoNames[k] = detailsModels.get(k).getPhotoName();
                        }
                        // the extra file is the end image written after the details are downloaded
                        if (subFiles.length != (detailsModels.size() + 1)) {
                            if (isNetworkAvailable(getActivity())) {
                                // A count mismatch fetches every page again; e.g. 12 details need
                                // 13 files, so finding 12 on disk starts the download.
                                new DownloadDetailImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoNames);
                            } else {
                                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                            }
                        } else if (subFiles.length == (detailsModels.size() + 1)) {
                            // The folder is complete, so the viewer opens with the same extras as
                            // the offline path.
                            new ImageData().initialize(chapterid, mainDir);
                            Intent intent = new Intent(getActivity(), ComicDetailActivity.class);
                            intent.putExtra("pos", chapterid);
                            intent.putExtra("dir", mainDir.toString());
                            startActivity(intent);
                        }
                    } else {
                        showChapterNotFound();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<DetailsModel>> call, Throwable t) {
                if (getActivity() == null) return;
                t.printStackTrace();
                if (dialog.isShowing()) dialog.dismiss();
                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Downloads a chapter's pages into chapterDir, then writes the language's end image there as
     * a.jpg, supplying the extra file that the count check in getDetails expects.
     */
    class DownloadDetailImages extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;
        /**
         * Set by a failed page download and read only by onPostExecute to choose the message; each
         * new task starts with it false.
         */
        private boolean failed;

        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("");
            dialog.setMessage("Downloding Pictorials..");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... photoNames) {
            // The bound is detailsModels.size(), which equals photoNames.length only while
            // detailsModels is the list the names came from.
            for (int i = 0; i < detailsModels.size(); i++) {
                // Pages are fetched in order on one worker thread; a failure logs, removes the
                // partial file, marks failed and moves on.
                downloadImage(detailUrl + photoNames[i]);
            }
            // The end image follows the current language preference: Gujarati for "guj", English
            // otherwise.
            Bitmap bitmapImage;
            // The kept activity, not getActivity(): a recreated screen has detached this fragment.
            if (new SharedPrefUtil(context).getString("lang", "eng").equals("eng")) {
                bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.brahm_eng_end);
            } else if (new SharedPrefUtil(context).getString("lang", "eng").equals("guj")) {
                bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.brahm_guj_end);
            } else {
                bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.brahm_eng_end);
            }
            // Written into the same chapterDir as the pages, and the name a.jpg passes the .jpg
            // filter, so later listings count it.
            String path = chapterDir.toString();
            Log.d("path", path);
            File mypath = new File(path, "a.jpg");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Quality 100 is the highest setting the JPEG encoder accepts.
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Works like the cover download, but writes into chapterDir, creates that folder if absent
         * and records any exception in failed.
         */
        private void downloadImage(String imgpath) {
            Log.i("XXX", imgpath);
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream output = null;
            File file = null;
            try {
                URL url = new URL(imgpath);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                int fileLength = urlConnection.getContentLength();
                // A zero or unknown length skips the page without setting failed, so only the next
                // count check notices it is missing.
                if (fileLength > 0) {
                    if (!chapterDir.exists()) {
                        if (!chapterDir.mkdirs()) {
                            Log.d("XXX", "Details Created");
                        }
                    }
                    in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                    String fileName = imgpath.substring(imgpath.lastIndexOf("/") + 1);
                    file = new File(chapterDir, fileName);
                    output = new FileOutputStream(file);
                    byte data[] = new byte[8192];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    output.flush();
                    output.close();
                    in.close();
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
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        /**
         * The message tells whether any download failed. The viewer does not open here; the user
         * has to tap the chapter again, which then passes the count check. A screen that was
         * closed or recreated meanwhile took its dialogs with it, so nothing is shown then.
         */
        protected void onPostExecute(String res) {
            if (getActivity() == null) return;
            dialog.dismiss();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setTitle(context.getResources().getString(R.string.app_name));
            alertDialog.setMessage(failed ? "Something wrong, please try again later" : "Pictorials Downloaded Successfully");
            alertDialog.setPositiveButton("OK", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }
}
