/* The Arazzo HTML report is complete without script; this file is the one its page loads. */
