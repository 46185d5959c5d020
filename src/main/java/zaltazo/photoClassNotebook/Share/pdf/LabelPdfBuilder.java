package zaltazo.photoClassNotebook.Share.pdf;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import config.AppConfig;
import app.util.ImageUtil;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class LabelPdfBuilder {
    Context context;
    int orientation = 1;
    PDDocument document;
    PDFont font;
    String label = "";
    Bitmap coverBitmap;
    Bitmap labelBackground;
    int pageNumber = 1;
    int totalPages = 1;

    float marginLeft;
    float marginTop;
    float contentWidth;
    float contentHeight;
    float bodyFontSize;
    float titleFontSize;
    float lineHeight;

    float landscapeMarginX;
    float landscapeMarginY;
    float leftEdge;
    float topEdge;
    float landscapeWidth;
    float landscapeHeight;
    float landscapeLeftEdge;
    float landscapeTopEdge;

    public LabelPdfBuilder(Context c, Bitmap bitmap, int notepadColor) {
        context = c;
        PDFBoxResourceLoader.init(c);
        document = new PDDocument();

        try {
            // If the bundled font asset cannot be opened, Helvetica is used instead; canEncode and
            // every width measurement depend on whichever font ends up here.
            font = PDType0Font.load(document, c.getAssets().open("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
        }catch (IOException e) {
            font = PDType1Font.HELVETICA;
        }

        // notepadColor indexes both AppConfig.coverImages and AppConfig.maskImages; any exception
        // here, including an out-of-range index, falls back to decoding resource id 0.
        try {
            if (bitmap == null)
                coverBitmap = BitmapFactory.decodeResource(c.getResources(), AppConfig.coverImages[notepadColor]);
            else {
                Bitmap maskBitmap = BitmapFactory.decodeResource(c.getResources(), AppConfig.maskImages[notepadColor]);

                // The mask from the resources is stretched over the caller's bitmap, and the
                // result has the caller's bitmap dimensions.
                coverBitmap = overlayBitmap(maskBitmap, bitmap);
            }
        } catch (Exception e) {
            coverBitmap = BitmapFactory.decodeResource(c.getResources(), 0);
        }

        labelBackground = BitmapFactory.decodeResource(c.getResources(), R.drawable.cover_label_black);

        // Portrait page, used to measure the layout
        PDPage drawing = new PDPage(
                new PDRectangle(PDRectangle.A4.getWidth(),PDRectangle.A4.getHeight()));
        marginLeft = 20;
        marginTop = 15;
        // Both margins come off each measure; body text is 1/40 and titles 1/50 of the content
        // height, so a height of 800 gives 20, 16 and a line height of 24.
        contentWidth = drawing.getMediaBox().getWidth() - marginLeft * 2;
        contentHeight = drawing.getMediaBox().getHeight() - marginTop * 2 ;
        bodyFontSize = contentHeight/40;
        titleFontSize = contentHeight/50;
        lineHeight = titleFontSize*1.5f;

        // Landscape page, used to measure the layout
        PDPage landscapePage = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(),PDRectangle.A4.getWidth()));
        landscapeMarginX = 30;
        landscapeMarginY = 20;
        leftEdge = marginLeft;
        topEdge = contentHeight - marginTop;
        // These landscape values are read only by drawPage for landscape pages; the portrait ones
        // also drive drawCover.
        landscapeWidth = landscapePage.getMediaBox().getWidth() - landscapeMarginX * 2;
        landscapeHeight = landscapePage.getMediaBox().getHeight() - landscapeMarginY * 2;
        landscapeLeftEdge = landscapeMarginX;
        landscapeTopEdge = landscapeHeight - landscapeMarginY; // so this is really the top, not the bottom
    }

    public void drawPage(String body, String title, String photoPath, String drawPath) {
        Bitmap photoBitmap = null;
        Bitmap drawBitmap = null;

        // contentWidth and contentHeight shadow the fields of the same names; the this-prefixed
        // reads below pick the set measured for the chosen orientation.
        float headerPosX;
        float headerPosY;
        float contentWidth;
        float contentHeight;
        float marginX;
        float marginY;

        if (!photoPath.isEmpty()) {
            photoBitmap = ImageUtil.loadRotated(new File(photoPath), 1);
            if (photoBitmap.getWidth() > photoBitmap.getHeight()) {
                orientation = 0;
            } else {
                orientation = 1;
            }
        }
        // Checked after the photo, so when both paths are given the drawing's shape decides the
        // orientation; with neither, orientation keeps the previous page's value.
        if (!drawPath.isEmpty()) {
            drawBitmap = ImageUtil.loadRotated(new File(drawPath), 1);
            if (drawBitmap.getWidth() > drawBitmap.getHeight()) {
                orientation = 0;
            } else {
                orientation = 1;
            }
        }

        // Page orientation follows the shape of the images
        PDPage drawing;
        if (orientation == 0) {
            drawing = new PDPage(
                    new PDRectangle(PDRectangle.A4.getHeight(),PDRectangle.A4.getWidth()));
            headerPosX = this.landscapeLeftEdge;
            headerPosY = this.landscapeTopEdge;
            contentWidth = this.landscapeWidth;
            contentHeight = this.landscapeHeight;
            marginX = this.landscapeMarginX;
            marginY = this.landscapeMarginY;
        }
        else {
            drawing = new PDPage(
                new PDRectangle(PDRectangle.A4.getWidth(),PDRectangle.A4.getHeight()));
            headerPosX = leftEdge;
            headerPosY = topEdge;
            contentWidth = this.contentWidth;
            contentHeight = this.contentHeight;
            marginX = marginLeft;
            marginY = marginTop;
        }
        // The page is added before the try, so it stays in the document even if drawing its
        // content fails.
        document.addPage(drawing);
        PDPageContentStream content = null;
        try {
            content = new PDPageContentStream(document, drawing);
            content.beginText();
            content.setNonStrokingColor(0, 0, 0);
            content.setFont(font, titleFontSize);

            // Print heading
            content.newLineAtOffset(headerPosX, headerPosY);
            content.showText(filterPrintable(title));
            // Print label
            content.newLineAtOffset(contentWidth/2,0);
            drawCenteredText(content,filterPrintable(label),titleFontSize);
            // Print page number
            content.newLineAtOffset(contentWidth/2,0);
            // Reads like "3/5"; totalPages stays 1 unless setTotalPages is called first.
            drawRightAlignedText(content, String.valueOf(pageNumber)+"/"+String.valueOf(totalPages),titleFontSize);
            // Get pos back to beginning, two lines down
            content.newLineAtOffset(-contentWidth, -lineHeight*2);

            // Wrap text
            ArrayList<String> wrapped = wrapText(body,contentWidth);
            Iterator<String> iterator = wrapped.iterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                // Draw line
                content.showText(line);
                // Offset start of next line
                content.newLineAtOffset(0, -lineHeight);
            }

            content.endText();

            if (!photoPath.isEmpty()) {
                PDImageXObject photoImage =
                        JPEGFactory.createFromImage(document,photoBitmap);


                // Image will be centered below the text, aspect ratio preserved (unless too large for page)
                // Body margins applied
                float startY = (wrapped.size() + 3.5f) * lineHeight + marginY; // space taken by the text block and margin
                if (wrapped.size()==0) {
                    startY = (wrapped.size() + 2) * lineHeight + marginY; // space taken by the heading and margin
                }
                float newWidth = contentWidth; // keep using body width
                float newHeight = newWidth*photoImage.getHeight()/photoImage.getWidth(); // preserve aspect ratio
                float maxHeight = (marginY * 2  + contentHeight - startY);
                if (newHeight > maxHeight) {
                    // After capping, the width is recomputed from the same height/width ratio, so the
                    // image keeps its shape while shrinking to 95% of the free height.
                    newHeight = maxHeight * 0.95f; // scale to fit & in case within a pixel of a page break
                    newWidth = newHeight*photoImage.getWidth()/photoImage.getHeight();
                }
                // centered horizontally within the body margins
                float newLeft = marginX + (contentWidth-newWidth)/2;
                // centered vertically in the space left below the text
                float newTop = contentHeight/2 + marginY - startY/2 - newHeight/2;
                content.drawImage(photoImage, newLeft, newTop, newWidth,newHeight);
            }

            if (!drawPath.isEmpty()) {
                PDImageXObject drawImage =
                        LosslessFactory.createFromImage(document,drawBitmap);

                // Image will be centered below the text, aspect ratio preserved (unless too large for page)
                // Body margins applied
                float startY = (wrapped.size() + 3.5f) * lineHeight + marginY; // space taken by the text block and margin
                if (wrapped.size()==0) {
                    startY = (wrapped.size() + 2) * lineHeight + marginY; // space taken by the heading and margin
                }
                float newWidth = contentWidth; // keep using body width
                float newHeight = newWidth*drawImage.getHeight()/drawImage.getWidth(); // preserve aspect ratio
                float maxHeight = (marginY * 2  + contentHeight - startY);
                if (newHeight > maxHeight) {
                    newHeight = maxHeight * 0.95f; // scale to fit & in case within a pixel of a page break
                    newWidth = newHeight*drawImage.getWidth()/drawImage.getHeight();
                }
                // centered horizontally within the body margins
                float newLeft = marginX + (contentWidth-newWidth)/2;
                // centered vertically in the space left below the text
                float newTop = contentHeight/2 + marginY - startY/2 - newHeight/2;
                content.drawImage(drawImage, newLeft, newTop, newWidth,newHeight);
            }


            content.close();
        } catch (Exception exc) {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException ioExc) {

                }
            }
        }
        // Runs even when drawing failed, so page numbers advance once per call.
        pageNumber++;
    }

    public String filterPrintable(String text) {
        StringBuilder filtered = new StringBuilder();
        // If empty or null, return empty string
        if (text==null || "".equals(text)) {
            return "";
        }
        else {
            for (int i = 0; i < text.length(); i++) {
                char testChar = text.charAt(i);
                // '\n' is kept even if the font rejects it, because wrapText splits on it.
                if (testChar == '\n' || canEncode(testChar)) {
                    filtered.append(testChar);
                }
            }
            return filtered.toString();
        }
    }

    public void drawCover() {

        PDPage drawing = new PDPage(PDRectangle.A4);
        // Added before the try, so a failure while drawing still leaves this page in the document,
        // and the exception is swallowed.
        document.addPage(drawing);
        PDPageContentStream content = null;
        float labelCenterX = marginLeft + contentWidth * 0.5f;
        // The label sits at the horizontal middle of the content area and at 65% of the content
        // height.
        float labelCenterY = contentHeight * 0.65f;

        try {
            content = new PDPageContentStream(document, drawing);

            PDImageXObject coverImage =
                    JPEGFactory.createFromImage(document,coverBitmap);
            content.drawImage(coverImage,0,0,marginLeft*2+contentWidth,marginTop*2+contentHeight);

            // Contain label with background box, keep center, add padding around it

            float bgWidth = bodyFontSize*font.getStringWidth(this.filterPrintable(this.label))/1000;
            float bgHeight = bodyFontSize*0.8f;
            PDImageXObject labelImage =
                    JPEGFactory.createFromImage(document,labelBackground);
            int xPadding = 50;
            int yPadding = 50;
            // The box reaches 50 units past the text on each side horizontally and is 100 units
            // taller than bgHeight, starting at labelCenterY - 50.
            content.drawImage(labelImage,labelCenterX - bgWidth/2 - xPadding,labelCenterY - yPadding,bgWidth + xPadding*2,bgHeight+yPadding*2);


            // Print label
            content.beginText();
            content.setNonStrokingColor(0, 0, 0);
            content.setFont(font, bodyFontSize);
            content.newLineAtOffset(labelCenterX,labelCenterY);
            // The label field is replaced by its filtered form here, and savePdf names the file
            // from that field, so calling drawCover changes the PDF file name.
            drawCenteredText(content,label = this.filterPrintable(label),bodyFontSize);
            content.endText();

            content.close();
        } catch (Exception exc) {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException ioExc) {

                }
            }
        }

    }

    /**
     * Any exception from font.encode counts as not encodable, so filterPrintable silently drops
     * such characters.
     */
    public boolean canEncode(char c) {
        try {
            font.encode(Character.toString(c));
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    public Bitmap overlayBitmap(Bitmap bottomBitmap, Bitmap topBitmap) {
        // topBitmap is drawn as the base, bottomBitmap is stretched over it
        Bitmap overlayBitmap = Bitmap.createBitmap
                (topBitmap.getWidth(), topBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_ATOP keeps only pixels where the base already has alpha, so the stretched bottom
        // bitmap shows only over the opaque parts of topBitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        Rect dest = new Rect(0, 0, topBitmap.getWidth(),
                topBitmap.getHeight());
        Rect destImage1 = new Rect(0, 0, bottomBitmap.getWidth(),
                bottomBitmap.getHeight());
        canvas.drawBitmap(topBitmap, 0f, 0f, null);
        canvas.drawBitmap(bottomBitmap, destImage1, dest, paint);
        canvas.drawBitmap(overlayBitmap, 0, 0, new Paint());
        return overlayBitmap;
    }

    public Uri savePdf( ) {
        Uri pdfUri;
        File storePath;
        File file;
        try {
            storePath = ImageUtil.getCleanDir(context,"pdfs");
            // The file name is the label as last set, filtered only if drawCover ran.
            file = new File(storePath,label+".pdf");
            Log.e("File:", file.toString());
            document.save(file);
            document.close();
            // The authority string must match the FileProvider declared for the app, and the file
            // must lie in a path it exposes; otherwise getUriForFile throws and null is returned
            // after the toast.
            pdfUri = FileProvider.getUriForFile(context, "zaltazo.photoClassNotebook.provider", file);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.error_null_cursor), Toast.LENGTH_LONG).show();
            try {
                document.close();
            } catch (IOException ioExc) {

            }
            pdfUri = null;
        }
        return pdfUri;
    }

    public void setLabel(String l) {
        label = l;
    }
    public void setTotalPages(int total) {
        totalPages = total;
    }

    public void drawCenteredText(PDPageContentStream document, String text, float size) {
        try {
            float stringWidth = size*font.getStringWidth(text)/1000;
            // The offsets -w/2 and +w/2 sum to zero, so the caller's following offsets don't
            // depend on the text width; w is size × font.getStringWidth(text) / 1000, e.g.
            // 16 × 5000 / 1000 = 80.
            document.newLineAtOffset(-stringWidth / 2.0f , 0  );
            document.showText(text);
            document.newLineAtOffset(stringWidth / 2.0f, 0);
        } catch (IOException exc) {

        }
    }

    public void drawRightAlignedText(PDPageContentStream document, String text, float size) {
        try {
            float stringWidth = size*font.getStringWidth(text)/1000;
            // Offsets -w and +w cancel, as in drawCenteredText.
            document.newLineAtOffset(-stringWidth, 0  );
            document.showText(text);
            document.newLineAtOffset(stringWidth, 0);
        } catch (IOException exc) {

        }
    }


    /**
     * Candidate lines are measured at titleFontSize, the size drawPage sets before drawing the
     * body, so wrapped lines fit the width they are drawn at.
     */
    public ArrayList<String> wrapText(String text, float width) {
        ArrayList<String> wrapped = new ArrayList<>();
        text = filterPrintable(text);
        // every new line starts with a space
        // excess space at the end works fine
        text = text.replace("\t","").replace("\n","\n ");
        String[] lines = text.split("\n");
        // Reset to -1 whenever a line is emitted, so each output line starts its own space
        // tracking even though the variable outlives the loop.
        int positionLastSpace = -1;
        for (String line : lines) {
            String currentLine = line;
            while (currentLine.length() > 0) {
                int positionNextSpace = currentLine.indexOf(' ', positionLastSpace + 1);
                // if no end space, check whole line
                if (positionNextSpace < 0) {
                    positionNextSpace = currentLine.length();
                }
                String lineUpToSpace = currentLine.substring(0, positionNextSpace);

                // Stays 10 if measuring throws, so the text counts as fitting unless width is
                // below 10.
                float size = 10;
                try {
                    size = titleFontSize * font.getStringWidth(lineUpToSpace) / 1000;
                } catch (IOException exc) {

                }
                if (size > width) {
                    // If a word is too long for a line, do a hard split
                    if (positionLastSpace < 0) {
                        // When no earlier space fits, the cut moves to the next space, so the
                        // whole over-wide word becomes one line wider than width.
                        positionLastSpace = positionNextSpace;
                    }
                    // Catch up to last space on current line
                    lineUpToSpace = currentLine.substring(0, positionLastSpace);
                    // Move to remainder of current line
                    currentLine = currentLine.substring(positionLastSpace).trim();
                    // Reset space tracking until we hit the end of this new carry over line
                    positionLastSpace = -1;
                    wrapped.add(lineUpToSpace);

                } else if (positionNextSpace == currentLine.length()) {
                    wrapped.add(currentLine);
                    currentLine = "";
                    // Next line starts its own space tracking
                    positionLastSpace = -1;
                } else {
                    positionLastSpace = positionNextSpace;
                }
            }

        }

        return wrapped;
    }
}
