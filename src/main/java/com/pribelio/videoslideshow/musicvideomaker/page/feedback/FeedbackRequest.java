/*
 * Holds one feedback POST request and serializes its body in either of two formats. The
 * constructor splits a URL into the target address and its query parameters, which become the
 * first form fields. addField appends more fields, and callers add file parts directly to
 * attachments. FeedbackSender reads url and contentType, then calls toUrlEncodedString for the
 * form-encoded type or writeMultipartBody otherwise, so fields and attachments must be complete
 * before sending.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import android.util.Pair;

import com.torletro.util.CommonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

final class FeedbackRequest
{
    /**
     * Set from the URL's host in the constructor; stays empty when the URL cannot be parsed.
     */
    private String host = "";
    String contentType = ""; //request type
    String url = "";
    /**
     * Name/value pairs in insertion order: query parameters from the constructor come first, then
     * each addField call.
     */
    private ArrayList<Pair<String, String>> fields = new ArrayList<>();  // all not file data
    ArrayList<Pair<String, FilePart>> attachments = new ArrayList<>();

    final class FilePart
    {
        byte[] data;
        String fileName;
        String mimeType;

        FilePart(String mime, String name, byte[] data)
        {
            this.mimeType = mime;
            this.fileName = name;
            this.data = data;
        }
    }

    FeedbackRequest(String s)
    {
        // When CommonUtils.isEmpty reports the string empty, url stays empty and no fields are
        // added.
        if (!CommonUtils.isEmpty(s))
        {
            String[] split = s.split("\\?");
            if (split.length != 0)
            {
                this.url = split[0];
                if (split.length > 1)
                {
                    for (String p : split[1].split("&"))
                    {
                        // Only a pair that splits into exactly two parts keeps its value, so "a"
                        // and "a=b=c" both get an empty value; query values are kept as written,
                        // not decoded.
                        String[] pp = p.split("=");
                        String f = pp[0];
                        String v = "";
                        if (pp.length == 2) v = pp[1];
                        fields.add(new Pair<String, String>(f, v));
                    }
                }
                URL server;
                try
                {
                    server = new URL(split[0]);
                    this.host = server.getHost();
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Null values are dropped rather than sent; others are stored through toString, so an Integer
     * 5 becomes "5".
     */
    final <T> void addField(String field, T value)
    {
        if (value != null)
        {
            fields.add(new Pair<String, String>(field, value.toString()));
        }
    }

    /**
     * Fields are joined as name=value with '&'; values are URL-encoded as UTF-8.
     */
    final String toUrlEncodedString() throws UnsupportedEncodingException
    {
        String post = "";
        if (fields.size() > 0)
        {
            for (int i = 0; i < fields.size(); i++)
            {
                Pair<String, String> pairs = fields.get(i);
                String field = pairs.first;
                String value = pairs.second;
                // Fields with an empty name are skipped; only values are URL-encoded, not names,
                // so ("q", "a b") becomes q=a+b.
                if (field.length() > 0)
                {
                    post += (i == 0) ? "" : "&";
                    post += field + "=" + URLEncoder.encode(value, "UTF-8");
                }
            }
        }
        return post;
    }

    /**
     * @param writer The method writes out the POST content with writer and closes it in the end; nothing is written when there are no fields and no attachments
     */
    final void writeMultipartBody(PrintWriter writer, OutputStream out, String boundary)
    {
        // With no fields and no attachments, nothing is written at all, including the closing
        // boundary, and the writer is left open.
        if (fields.size() > 0 || attachments.size() > 0)
        {
            // Each text field becomes its own part: a boundary line, a Content-Disposition header,
            // a blank line and then the raw value.
            for (Pair<String, String> item : fields)
            {
                String field = item.first;
                String value = item.second;
                if (field.length() > 0)
                {
                    writer.append("--").append(boundary).append("\r\n");
                    writer.append("Content-Disposition: form-data; ").append("name=\"").append(field).append("\"");
                    writer.append("\r\n");
                    writer.append("\r\n");
                    writer.append(value).append("\r\n");
                    writer.flush();
                }
            }
            for (Pair<String, FilePart> item : attachments)
            {
                String field = item.first;
                FilePart atm = item.second;
                // Entries with an empty field name or a null part are skipped.
                if (field.length() > 0 && atm != null)
                {
                    writer.append("--").append(boundary).append("\r\n");
                    writer.append("Content-Disposition: form-data; ").append("name=\"").append(field).append("\"; ").append("filename=\"").append(atm.fileName).append("\"").append("\r\n");
                    writer.append("Content-Type: ").append(atm.mimeType).append("\r\n");
                    writer.append("\r\n");
                    // The writer is flushed before raw bytes go to out because both write to the
                    // same stream; unflushed headers would otherwise land after the file data.
                    writer.flush();
                    try
                    {
                        out.write(atm.data);
                        out.write("\r\n".getBytes());
                        out.flush();
                    }
                    catch (IOException e)
                    {
                        // A failed write is printed and the loop moves on, so the body still gets
                        // its closing boundary.
                        e.printStackTrace();
                    }
                }
            }
            // The closing boundary ends with "--"; closing the PrintWriter also closes the stream
            // it wraps.
            writer.append("--").append(boundary).append("--").append("\r\n").flush();
            writer.close();
        }
    }
}
