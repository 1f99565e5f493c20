package com.velterix.caption;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

public class TimecodeTrack extends RandomAccessAudioFile
{
	private boolean modified = false;
	private SampleList samples = new SampleList();
	private CommentList comments = new CommentList();

	public TimecodeTrack(String path) 
	{
		super(path);
	}

	// Remove the sample from the list at the given index. 
	void removeSample(int index) 
	{
		if(isReadOnly())
			return;
		
		samples.removeAt(index);
	}

	public long getNextCommentStart(long time) 
	{
		if (getCommentCount() <= 0)
		{
			return 0;
		}

		// Get the starting point for the next comment.
		long next = 0;
		for (int i = 0; i < getCommentCount(); i++)
		{
			if (getCommentStart(i) > time)
			{
				next = getCommentStart(i);
				break;
			}
		}

		// Return the start of the next comment, or 0 (open-ended) if there is none.
		if (next > 0)
		{
			time = next;
		}
		else
		{
			time = 0;
		}
		return time;
	}

	// Find the sample at the given position and update its tag, or insert a new sample into the list.
	// A sample at the same position keeps its time when its tag is replaced.
	// A tag of 0 is replaced by the current time in seconds.
	public void markSample(long time, long tag, boolean force) 
	{
		if (!force && isReadOnly())
		{
			return;
		} 

		if (time == -1) 
		{
			time = isAtEnd() ? getPosition() : getSize();
		}

		// Find the insertion point for the given sample.
		for (int i = getSampleCount() - 1; i >= 0; i--) 
		{
			if (getSampleTime(i) < time) 
			{
				break;
			}
			if (getSampleTime(i) == time) 
			{
				if (getSampleValue(i) == tag) 
				{
					return;
				}
				if (getSampleValue(i) != tag) 
				{
					if(tag == 0)
					{
						tag = (new Date().getTime()) / 1000;					
					}
					
					// Update the tag, and preserve it's time.
					Sample s = new Sample(time, tag);
					removeSample(i);
					samples.add(s);
					return;
				}
			}
		}

		if (getLength() > 0 && tag != 0 && getSampleCount() == 0) 
		{
			if (time > 0 )
			{
				// Insert a blank sample at time 0.
				Sample empty = new Sample(0, 0);
				samples.add(empty);
			}
		}

		if(tag == 0)
		{
			tag = (new Date().getTime()) / 1000;					
		}
		
		// Add the new tag.
		Sample sample = new Sample(time, tag);
		samples.add(sample);

		if (!isReadOnly()) 
		{
			setModified(true);
		}
	}

	// Adds a comment to a range in the wave file.
	// If start is -1, marks current position as the start.
	// If end is -1 or 0, the comment ends where the next comment starts.
	// If text is null or 0-length, it splits the comment at the current position instead.
	// Existing comments with the same start are replaced.
	public void addComment(String text, long start, long end, boolean force) 
	{
		if (!force && isReadOnly()) 
		{
			return;
		}

		if (text == null || text.length() == 0) 
		{
			// If no text is provided, split the comment at the current position.
			splitCommentAt(getPosition());
			return;
		}
		if (start == -1) 
		{
			start = getPosition();
		}
		// Find the insertion point for the given comment.
		for (int i = getCommentCount() - 1; i >= 0; i--) 
		{
			if (getCommentStart(i) < start) 
			{
				break;
			}
			if (getCommentStart(i) == start) 
			{
				removeComment(i);
				setModified(true);
			}
		}

		// If inserting into the middle of a comment, split it.
		splitCommentAt(start);

		// If no end was specified, set the end time to the next comment.
		if (end == -1 || end == 0) 
		{
			end = getNextCommentStart(start);
		}

		// Place the new comment according to it's start time.
		Comment c = new Comment(start, end, text);
		comments.add(c);
		setModified(true);
	}

	public long getSampleTime(int sample_index) {
		if (sample_index < 0) return -1;
		if (sample_index >= getSampleCount()) return -1;

		return samples.get(sample_index).time;
	}

	public long getSampleValue(int sample_index) {
		if (sample_index < 0) return 0;
		if (sample_index >= getSampleCount()) return 0;

		return samples.get(sample_index).value;
	}

	int getSampleCount() {
		return samples.size();
	}

	public int getCommentCount() {
		return comments.size();
	}

	public long getCommentStart(int comment_index) {
		if (comment_index < 0) return 0;
		if (comment_index >= getCommentCount()) return 0;

		return comments.get(comment_index).start;
	}

	public long getCommentEnd(int comment_index) {
		if (comment_index < 0) return 0;
		if (comment_index >= getCommentCount()) return 0;

		return comments.get(comment_index).end;

	}

	public String getCommentText(int comment_index) {
		if (comment_index < 0) return "";
		if (comment_index >= getCommentCount()) return "";

		return comments.get(comment_index).text;
	}

	public void markNow() {
		markSample(-1, 0, false);
	}

	public boolean save() {
		return writeTimecode();
	}

	// Divides the given size (or the full size if -1) by the rate; 0 if the rate is not set.
	public long getDuration(long size)
	{
		if (size == -1)
		{
			size = getSize();
		}
		if (getByteRate() > 0)
		{
			return size / getByteRate();
		}
		return 0;
	}


	public void clearSamples() 
	{
		samples.clear();
	}

	public void clearComments() 
	{
		comments.clear();
	}

	// Remove the comment from the list at the given index.
	public void removeComment(int index) 
	{
		if(isReadOnly())
			return;
		
		comments.removeAt(index);
	}

	// Split the comment that spans the given position so that it ends there.
	public void splitCommentAt(long pos) 
	{
		if(isReadOnly())
			return;
		
		for (int i = getCommentCount() - 1; i >= 0; i--) 
		{
			if (getCommentStart(i) < pos &&
					(getCommentEnd(i) > pos || getCommentEnd(i) == 0)) 
			{
				// Split the comment at the given point.
				Comment c = new Comment(getCommentStart(i), pos, getCommentText(i));
				comments.removeAt(i);
				comments.add(c);
				setModified(true);
				break;
			}

			if (getCommentEnd(i) < pos) 
			{
				break;
			}
		}
	}

	// Write comments and samples to file
	public boolean writeTimecode() {

		StringBuilder str = new StringBuilder();

		str.append("SAMPLE TIMECODE\r\n");
		for (int i = 0; i < getSampleCount(); i++) {
			str.append(getSampleTime(i) + " " + getSampleValue(i) + "\r\n");
		}

		for (int i = 0; i < getCommentCount(); i++) {
			str.append("COMMENT " + getCommentStart(i) + "\t" + getCommentEnd(i) + "\t" + getCommentText(i) + "\r\n");
		}

		return setMetadata("velterix timecode", str.toString());
	}

	@Override
	public boolean open()
	{
		boolean retval = super.open();

		// Query the length once after opening.
		getLength();
		return retval;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	@Override
	public boolean close()
	{
        return super.close();
	}

	public boolean load()
	{
		// remove existing samples and comments
		clearSamples();
		clearComments();

		String metadata = readString("velterix timecode");
		if (metadata == null) return false;

		BufferedReader reader = new BufferedReader(new StringReader(metadata));

		String line;
		try 
		{
			while ((line = reader.readLine()) != null) 
			{
				// Ignore blank lines and no headings.
				if (line.length() <= 0)
				{
					continue;
				}

				String[] parts = line.split("\\s+");
				if (parts.length <= 0) continue;
				String heading = parts[0];
				if (heading.equalsIgnoreCase("SAMPLE") ||
						heading.equalsIgnoreCase("EVENT")) 
				{
					continue;
				}
				else if (heading.equalsIgnoreCase("COMMENT") && parts.length >= 4) 
				{
					try
					{
						Scanner s = new Scanner(line);
						s.next();
						long start = Long.parseLong(s.next());
						long end = Long.parseLong(s.next());
						String text = s.nextLine();
						s.close();

						addComment(text, start, end, true);
						setModified(false);    			
					} 
					catch (Exception e) 
					{
						// Skip malformed comment lines.
					}
				}
				else 
				{
					if (parts.length < 2) 
					{
						continue;
					}
					try 
					{
						long time = Long.parseLong(heading);
						long sample = Long.parseLong(parts[1]);
						markSample(time, sample, true);
					} 
					catch (NumberFormatException e) 
					{
						// Skip malformed sample lines.
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	private class SampleList 
	{
		private List<Sample> items = new ArrayList<Sample>();

		public void add(Sample s) 
		{
			items.add(s);

			// Sort the list if it wasn't already sorted.
			boolean resort = false;
			if (size() > 1) 
			{
				Sample l = get(size() - 1);
				Sample n = get(size() - 2);
				if (n.time > l.time) 
				{
					resort = true;    			    				
				}
			}
			if (resort) 
			{
				Collections.sort(items);
			}
		}

		public Sample get(int index) 
		{
			if (index >= size()) return null;
			if (index < 0) return null;

			return items.get(index);
		}

		public int size() 
		{
			return items.size();
		}

		public void removeAt(int index) 
		{
			if (index >= size()) return;
			if (index < 0) return;

			items.remove(index);
		}

		public void clear() 
		{
			items.clear();
		}
	}

	private static class Sample implements Comparable 
	{
		public long time;
		public long value;

		public Sample(long time, long value) 
		{
			this.time = time;
			this.value = value;
		}

		public final int compareTime(Sample s) 
		{
			int retval = 0;
			if (time < s.time) {
				retval = -1;
			} else if (time > s.time) {
				retval = 1;
			}
			return retval;
		}

		@Override
		public int compareTo(Object object) 
		{
			Sample s = (Sample) object;
			return compareTime(s);
		}
	};

	// Throw exception on out-of-bounds index.
	private class CommentList 
	{
		private List<Comment> items = new ArrayList<Comment>();

		public void add(Comment c) 
		{
			items.add(c);

			// Sort the list if it wasn't already sorted.
			boolean resort = false;
			if (size() > 1) 
			{
				Comment l = get(size() - 1);
				Comment n = get(size() - 2);
				if (n.start > l.start) 
				{
					resort = true;    			    				
				}
			}
			if (resort) 
			{
				Collections.sort(items);
			}
		}

		public Comment get(int index) 
		{
			return items.get(index);
		}

		public int size() 
		{
			return items.size();
		}

		public void removeAt(int index) 
		{
			if (index < 0) return;
			if (index >= size()) return;

			items.remove(index);
		}

		public void clear() 
		{
			items.clear();
		}

	}

	private static class Comment implements Comparable 
	{
		public long start;
		public long end;
		public String text;

		public Comment(long start, long end, String text) 
		{
			this.start = start;
			this.end = end;
			this.text = text;
		}

		public final int compareStart(Comment str) 
		{
			int retval = 0;
			if (start < str.start) {
				retval = -1;
			} else if (start > str.start) {
				retval = 1;
			}
			return retval;
		}

		@Override
		public int compareTo(Object object) 
		{
			Comment c = (Comment) object;
			return compareStart(c);
		}
	}
}
