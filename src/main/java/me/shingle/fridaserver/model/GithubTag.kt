package me.shingle.fridaserver.model

// One entry of GitHub's git/refs/tags list, such as {"ref": "refs/tags/16.1.4", ...}.
class GithubTag(val ref: String)
