/*
 * Turns patient records or test results, passed in as intent extras, into PDF files and then opens
 * or shares the result. onCreate reads the extras into fields and runs a splitting step that fills
 * testArrays or patientList and sets pageCount, then renders page 1. Each page's HTML goes to
 * createPageFile, whose PdfCreator callback reaches onPageCreated, which bumps curPage and renders
 * the next page, so pages are built one after another, never in parallel. After the last page, a
 * single file is handed on as is; otherwise all page files are merged into one document before
 * finishWithFile opens or shares it.
 */
package com.melleza.pdfH;

import pdfgen.PdfCreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.data.FileOpener;
import app.data.FileUriHelper;

import app.data2.LayoutIds;
import app.data2.StringIds2;

import app.gallery.MediaThumbnails;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import report.HtmlReportBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfHandler extends Activity{

    String patientData  = null;
    Bundle extras;
    String dataType=null;
    /**
     * curPage is 1-based and arrays are indexed with curPage-1; pageCount is how many page files
     * the chain produces before stopping.
     */
    int curPage=1, pageCount=1;
    /**
     * One JSON array per page, filled by paginateRecords or replaced by loadTestArrays.
     */
    JSONArray [] testArrays;
    JSONArray patientList;
    /**
     * doIndex left null means the finished PDF is opened; any value means it is shared instead.
     */
    String doIndex, displayMode= "perDay";
    String printMode="single";
    /**
     * Page files are named prefix + page number + ".pdf" in the app's documents folder; mergePdfs
     * rebuilds the same names, so both must agree.
     */
    String filePrefix="MdCreated";

    /**
     * Chooses the HTML builder: patient records (dataType null) use formatRecordHtml, one record
     * per page in "many" mode; test data uses renderReport on this page's array. If JSON parsing
     * fails, htmlTxt stays "" and an empty page is still created, so the page chain keeps going.
     */
    private void renderCurrentPage() {
        System.out.println("Page#: "+curPage);
        String  htmlTxt="";
        try {
            if(dataType==null) {
                if(printMode.equals("single")){
                    htmlTxt= HtmlReportBuilder.formatRecordHtml(getBaseContext(), patientData, curPage);
                } else {
                    htmlTxt= HtmlReportBuilder.formatRecordHtml(getBaseContext(), patientList.get(curPage-1).toString(), curPage);
                }
            }else {
                htmlTxt= HtmlReportBuilder.renderReport(getBaseContext(), testArrays[curPage-1].toString(), dataType, curPage, displayMode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        createPageFile(htmlTxt);
    } //end method renderCurrentPage

    /**
     * With a "type" extra the patient data is an array, so it is wrapped as {"jsArData":[...]} to
     * read its first element. patientData itself is reassigned to the wrapped text.
     */
    private JSONObject parsePatientData() throws JSONException {
        JSONObject jO;
        if(extras.containsKey("type")) {
            patientData = "{\"jsArData\":"+patientData+"}";
            jO = new JSONObject(patientData);
            JSONArray jsArData = jO.getJSONArray("jsArData");
            jO = jsArData.getJSONObject(0);
        } else {
            jO = new JSONObject(patientData);
        }
        return jO;
    } //end method parsePatientData

    /**
     * Counts consecutive keys testNo0, testNo1, … and stops at the first gap; e.g. keys testNo0,
     * testNo1, testNo3 give n=2 and testNo3 is ignored. The result replaces any arrays built by
     * paginateRecords.
     */
    private void loadTestArrays() throws JSONException {
        int n=0;
        String index="";
        while (true) {
            index="testNo"+ n;
            if(extras.containsKey(index)) ++n;
            else break;
        }
        pageCount = n;
        JSONArray a;
        testArrays= new JSONArray[n];
        for (int i=0; i< testArrays.length; ++i){
            String tR = extras.getString("testNo"+i);
            a= new JSONArray(tR);
            testArrays[i]= a;
        }
    }//end method loadTestArrays

    /**
     * One patient per page; patientData is then narrowed to the first record's text, so later
     * reads of it (such as shareFiles) see a single record.
     */
    private void splitPatientList() throws JSONException {
        patientList = new JSONArray(patientData);
        pageCount=patientList.length();
        patientData=patientList.get(0).toString();
    } //end method splitPatientList

    /**
     * Splits the record array into pages of 12. Example: 25 records give 25/12 = 2.08, rounded up
     * to 3 pages; records 0–11 go to page 0, 12–23 to page 1, 24 to page 2. Dividing as doubles
     * keeps the fraction so ceil can round up.
     */
    private void paginateRecords() throws JSONException {
        JSONArray jsAr= new JSONArray(patientData);
        double jsArLen= jsAr.length();
        int totalPages;
        int testNo=-1;
        int pageSize= 12;
        double p= (jsArLen / pageSize);
        totalPages = (int)Math.ceil(p);
        pageCount = totalPages;
        testArrays= new JSONArray[totalPages];
        for(int i=0;i<testArrays.length;++i) testArrays[i]=new JSONArray();
        for (int i = 0; i<jsAr.length(); ++i) {
            JSONObject jO=jsAr.getJSONObject(i);
            // testNo starts at -1, so record 0 moves it to page 0 and every 12th record after that
            // opens the next page.
            if (i%pageSize==0) ++testNo;
            testArrays[testNo].put(jO);
        }
    } //end method paginateRecords

    /**
     * Runs after each page file is written. While curPage is below pageCount, the creator is
     * closed and its current cleared before the next page is rendered.
     */
    private void onPageCreated(PdfCreator o, String pagePath) {
        System.out.println("fileCreated = " + curPage + " __ "+pageCount);
        if(curPage<=pageCount-1){
            o.close(); o.current=null;
            ++curPage;
            renderCurrentPage();
        } else {
            if (pageCount==1) {
                finishWithFile(pagePath);
            } else {
                try {
                    mergePdfs();
                } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Adds page files 1..pageCount in order, so the merged MdReport.pdf keeps page order. Merging
     * uses main memory only.
     */
    private void mergePdfs() throws IOException {

        String fullPath= this.getExternalFilesDir("documents").getPath();
        String destFilePath= fullPath+ "/MdReport.pdf";
        String filePath="";
        PDFMergerUtility merger = new PDFMergerUtility();
        for(int i=0;i<pageCount; i++) {
            fullPath= this.getExternalFilesDir("documents").getPath();
            filePath= fullPath + "/"+filePrefix+ (i+1) + ".pdf";
            merger.addSource(new File(filePath));
        }

        merger.setDestinationFileName(destFilePath);
        merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
        finishWithFile(destFilePath);
} //end method mergePdfs

    /**
     * Opens the file in a viewer and finishes, or with doIndex set hands it to shareFiles.
     */
    private void finishWithFile(String destFilePath) {
        if(doIndex==null) {
            File file= new File(destFilePath);
            try {
                FileOpener.open(getBaseContext(), file);
                finish();
            } catch (IOException e) { e.printStackTrace(); }
        } else {
            shareFiles(destFilePath);
            finish();
        }
    }//end method finishWithFile

    private void createPageFile(String str) {
        System.out.println("curPNo = " + curPage + " __ "+pageCount);
        String fullPath= this.getExternalFilesDir("documents").getPath();
        String pagePath= fullPath + "/"+filePrefix+ curPage + ".pdf";

        PdfCreator o = new PdfCreator();
        o.create(this, str, new File(pagePath));
        PdfHandler h=PdfHandler.this;
        // The listener carries this creator and the page path into onPageCreated, which drives the
        // rest of the chain.
        o.setOnDoneListener(()->{
            h.onPageCreated(o, pagePath);
        });
    }//end method createPageFile

    /**
     * Shares the PDF first, followed by any image files listed under "imgUrl" in the patient data.
     */
    private void shareFiles(String filePath) {
        ArrayList<File> filesAr=null;
        try {
            JSONObject pI= parsePatientData();
            String imgUrl="";
            if(pI.has("imgUrl")) {
                imgUrl= pI.getString("imgUrl");
            }
            if(!imgUrl.equals("")) {
                filesAr= MediaThumbnails.parsePathList(imgUrl);
            } else {
                filesAr= new ArrayList<>();
            }
            filesAr.add(0, new File(filePath) );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Uri> imagesUriList = new ArrayList<Uri>();
        Uri fileUri;
        String typeStr="", extraType="";

        for(File file: filesAr){
            fileUri= FileUriHelper.getUri(getBaseContext(), file );
            imagesUriList.add(fileUri);
            extraType=FileOpener.getMimeType(getBaseContext(), fileUri);
            typeStr= (extraType!=null && (typeStr.equals("") || typeStr.equals(extraType)))?extraType:"*/*";
        }
        String shareMessage="";
        shareMessage="Data from \"Medical Records App\" \n"+ this.getString(StringIds2.share_footer);
        Intent sendIntent= new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.setType(typeStr);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imagesUriList);
        startActivity( sendIntent);
        finish();
    }//end method shareFiles

    /**
     * Without storage permission it requests it with code 5 and closes at once, so nothing is
     * rendered.
     */
    @Override // Activity onCreate
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activity_pdf_handler);

        if (!FileUriHelper.hasStoragePermission(this)) {
            FileUriHelper.requestStoragePermission(this, 5);
            finish();
            return;
        }

        extras=getIntent().getExtras();
        doIndex=null;
        if(extras!=null){
            patientData= extras.getString("patientData");
            if(extras.containsKey("type")) dataType=extras.getString("type");
            if(extras.containsKey("doIndex")) doIndex=extras.getString("doIndex");
            if(extras.containsKey("displayMode")) displayMode=extras.getString("displayMode");
            if(extras.containsKey("printMode")) printMode=extras.getString("printMode");
        }
        // Test data is first split into pages of 12 records; "many" mode below then replaces that
        // split with one page per test extra or one page per patient.
        if (dataType!=null) {//type==null =>patientRecords
            try {
                paginateRecords();
            } catch (JSONException e) { e.printStackTrace(); }
        }
        if(printMode.equals("many")){
            if (dataType!=null) {
                try { loadTestArrays();
                } catch (JSONException e) { e.printStackTrace(); }
            } else {
                try { splitPatientList();
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
        renderCurrentPage();
    } //end method onCreate
}  //end class PdfHandler
