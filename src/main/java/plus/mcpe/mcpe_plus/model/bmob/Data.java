/*
 * Bmob-mapped content record with plain accessors plus image-link extraction. getImgUrls pulls
 * markdown image links out of content on its first call. It caches them as a space-joined string
 * and removes them from content. Later calls only split that cached string.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import cn.bmob.v3.BmobObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Data extends BmobObject
{
    String category;
    String[] authors;
    String content;
    String download;
    String imgUrls;
    String themePic;
    String title;
    boolean isRecommed;
    Integer starNum,downCount;
    /**
     * Stored pre-formatted by setUpAt rather than as a date object.
     */
    String UpAt;
    String[] tags;
    /**
     * Marks that imgUrls is filled and content already stripped of image markdown; getImgUrls
     * relies on it to avoid rescanning.
     */
    boolean hasGetImgUrls;

    public void setTag(String[] tag)
    {
        this.tags = tag;
    }

    public String[] getTag()
    {
        return this.tags;
    }

    public void setStarNum(int starNum)
    {
        this.starNum = starNum;
    }

    public int getStarNum()
    {
        // starNum is boxed and may be unset, which reads as 0.
        return this.starNum == null ? 0 : this.starNum;
    }

    public void setUpAt(Date date)
    {
        // Formats with the default time zone and 24-hour clock, e.g. seconds are zero-padded to
        // two digits.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        UpAt = df.format(date);
    }

    public String getUpAt()
    {
        return this.UpAt;
    }

    public void setIsRecommed(boolean isRecommed)
    {
        this.isRecommed = isRecommed;
    }

    public boolean isRecommed()
    {
        return isRecommed;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setThemePic(String themePic)
    {
        this.themePic = themePic;
    }

    public String getThemePic()
    {
        return themePic;
    }

    public void setDownload(String download)
    {
        this.download = download;
    }

    public String getDownload()
    {
        return download;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getContent()
    {
        return content;
    }

    public void setCategory(String  Category)
    {
        this.category = Category;
    }

    public String getCategory()
    {
        return category;
    }

    public void setAuthors(String[] authors)
    {
        this.authors = authors;
    }

    public String[] getAuthors()
    {
        return authors;
    }

    /**
     * The first call mutates content and imgUrls, so calling order matters for anyone reading
     * content afterwards.
     */
    public List<String> getImgUrls()
    {
        if(hasGetImgUrls)
        {
            ArrayList<String> list = new ArrayList<String>();
            for(String url : imgUrls.split(" "))
                if(!url.equals(""))
                list.add(url);
            return list;
        }
        else
        {
            ArrayList<String> list = new ArrayList<String>();
            // Matches ![alt](url) where alt holds only digits, lowercase letters and spaces; links
            // with other alt text are left in content and not listed.
            Pattern checkUrl = Pattern.compile("!\\[[0-9a-z ]*\\]\\(([^)]*)\\)");
            Matcher matcher = checkUrl.matcher(content);
            String retval = "";
            // The theme picture, when set, comes first in both the list and the cached string.
            if(themePic != null && !themePic.equals(""))
                list.add(retval = themePic);
            while(matcher.find())
            {
                String url = matcher.group(1).trim();
                list.add(url);
                // For themePic "a.png" and content "x ![1](b.png )", the result is [a.png, b.png],
                // imgUrls becomes "a.png b.png" and content becomes "x ".
                content = content.replace(matcher.group(),"");
                retval += " " + url;
            }
            hasGetImgUrls = true;
            imgUrls = retval;
            return list;
        }
    }
}
