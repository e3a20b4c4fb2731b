.git/
*.template
*.tmp
*~
