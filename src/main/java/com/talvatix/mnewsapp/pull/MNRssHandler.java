/*
 * SAX content handler base; subclasses build the story list that getStories returns after parsing.
 */
package com.talvatix.mnewsapp.pull;

import com.talvatix.mnewsapp.data.Story;

import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public abstract class MNRssHandler extends DefaultHandler {

	public abstract List<Story> getStories();
}
